/* Stand-in for the S/WAVES TMlib client library and its telemetry server,
   which can't be had here.  It reads CCSDS packets from local files named by
   the settings TM_<STREAM> (TM_REALTIME, TM_CHOOSER, ...): the "realtime"
   stream follows its file as it grows, any other stream reads its file once.
   Only the members that the example programs call are here. */
package edu.umn.space.swaves;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;

public class TM
{
   /* Error codes: negative ones are fatal, positive ones are not. */
   public static final int TM_SUCCESS = 0;
   public static final int TM_END_OF_DATA = 1;
   public static final int TM_BUFFER_TOO_SMALL = 2;
   public static final int TM_BAD_DOMAIN = -1;
   public static final int TM_BAD_STREAM = -2;
   public static final int TM_NO_STREAM = -3;
   public static final int TM_NO_EVENT = -4;
   public static final int TM_BAD_ITEM = -5;
   public static final int TM_READ_ERROR = -6;

   private static final HashMap<Integer, String[]> ERRORS = new HashMap<>();
   static
   {
      ERRORS.put( TM_SUCCESS, new String[] { "TM_SUCCESS", "No error" } );
      ERRORS.put( TM_END_OF_DATA, new String[] { "TM_END_OF_DATA", "The stream has no more events" } );
      ERRORS.put( TM_BUFFER_TOO_SMALL, new String[] { "TM_BUFFER_TOO_SMALL", "The item has more values than the buffer size; the first ones were returned" } );
      ERRORS.put( TM_BAD_DOMAIN, new String[] { "TM_BAD_DOMAIN", "The domain is not known" } );
      ERRORS.put( TM_BAD_STREAM, new String[] { "TM_BAD_STREAM", "The stream is not known, its setting is not set or its file can't be opened" } );
      ERRORS.put( TM_NO_STREAM, new String[] { "TM_NO_STREAM", "No stream is selected for this stream id" } );
      ERRORS.put( TM_NO_EVENT, new String[] { "TM_NO_EVENT", "There is no current event" } );
      ERRORS.put( TM_BAD_ITEM, new String[] { "TM_BAD_ITEM", "The item is not known" } );
      ERRORS.put( TM_READ_ERROR, new String[] { "TM_READ_ERROR", "A packet could not be read whole" } );
   }

   /* Days from 1958-01-01 (packet time) to 1982-01-01 (UR8 time). */
   private static final double UR8_EPOCH_DAYS = 8766;

   /* One stream per stream id. */
   private static class Stream
   {
      String name;
      InputStream in;
      boolean follow;
      byte[] packet;
   }

   private HashMap<Integer, Stream> streams = new HashMap<>();
   private int nextId = 1;

   /* The error of the last failing call. */
   private int errCode = TM_SUCCESS;
   private String errMessage = "";
   private String errCall = "";
   private String call = "";


   private void begin( String callText )
   {
      call = callText;
      errCode = TM_SUCCESS;
      errMessage = "";
      errCall = "";
   }


   private int fail( int code, String message )
   {
      errCode = code;
      errMessage = message;
      errCall = call;
      return code;
   }


   /* The stream of sid, or null after setting the error. */
   private Stream stream( int sid )
   {
      Stream s = streams.get( sid );
      if( s == null || s.in == null )
      {
         fail( TM_NO_STREAM, "no stream is selected for stream id " + sid );
         return null;
      }
      return s;
   }


   public int TM_Select_Domain( IntBuffer idbuf, String mission, String spacecraft, String instrument, String eventType )
   {
      begin( "TM_Select_Domain( \"" + mission + "\", \"" + spacecraft + "\", \"" + instrument + "\", \"" + eventType + "\" )" );
      if( !mission.equals( "stereo" ) || !( spacecraft.equals( "stereo_a" ) || spacecraft.equals( "stereo_b" ) )
          || !instrument.equals( "swaves" ) || !eventType.equals( "packet" ) )
      {
         return fail( TM_BAD_DOMAIN, "unknown domain " + mission + "/" + spacecraft + "/" + instrument + "/" + eventType );
      }
      streams.put( nextId, new Stream() );
      idbuf.put( 0, nextId++ );
      return TM_SUCCESS;
   }


   public int TM_Select_Stream( int sid, String stream )
   {
      begin( "TM_Select_Stream( " + sid + ", \"" + stream + "\" )" );
      Stream s = streams.get( sid );
      if( s == null )
      {
         return fail( TM_NO_STREAM, "no domain is selected for stream id " + sid );
      }
      String setting = "TM_" + stream.toUpperCase();
      String file = System.getenv( setting );
      if( file == null )
      {
         return fail( TM_BAD_STREAM, "stream \"" + stream + "\": the setting " + setting + " is not set" );
      }
      try
      {
         s.in = new FileInputStream( file );
      }
      catch( IOException e )
      {
         return fail( TM_BAD_STREAM, "stream \"" + stream + "\": can't open " + file + " (" + e.getMessage() + ")" );
      }
      s.name = stream;
      s.follow = stream.equals( "realtime" );
      s.packet = null;
      return TM_SUCCESS;
   }


   /* Reads up to len bytes at off; a followed stream waits for them. */
   private int read( Stream s, byte[] b, int off, int len ) throws IOException
   {
      while( off < len )
      {
         int n = s.in.read( b, off, len - off );
         if( n > 0 )
         {
            off += n;
         } else if( s.follow )
         {
            try{ Thread.sleep( 200 ); }
                  catch( InterruptedException ie ){ throw new IOException( ie ); }
         } else
         {
            break;
         }
      }
      return off;
   }


   public int TM_Find_Event( int sid )
   {
      begin( "TM_Find_Event( " + sid + " )" );
      Stream s = stream( sid );
      if( s == null )
      {
         return errCode;
      }
      s.packet = null;
      try
      {
         byte[] head = new byte[6];
         int n = read( s, head, 0, head.length );
         if( n == 0 )
         {
            return fail( TM_END_OF_DATA, "end of data on stream \"" + s.name + "\"" );
         }
         /* Bytes 4-5 hold the whole packet length less 7. */
         byte[] p = Arrays.copyOf( head, ( ( head[4] & 0xff ) << 8 | head[5] & 0xff ) + 7 );
         if( n < head.length || p.length < 13 || read( s, p, head.length, p.length ) < p.length )
         {
            return fail( TM_READ_ERROR, "stream \"" + s.name + "\" ends inside a packet" );
         }
         s.packet = p;
      }
      catch( IOException e )
      {
         return fail( TM_READ_ERROR, "stream \"" + s.name + "\": " + e.getMessage() );
      }
      return TM_SUCCESS;
   }


   /* The current packet of sid, or null after setting the error. */
   private byte[] packet( int sid )
   {
      Stream s = stream( sid );
      if( s != null && s.packet == null )
      {
         fail( TM_NO_EVENT, "no current event on stream \"" + s.name + "\"" );
      }
      return s == null ? null : s.packet;
   }


   private static int[] bytes( byte[] p, int from, int to )
   {
      int[] v = new int[to - from];
      for( int j = from; j < to; j++ )
      {
         v[j - from] = p[j] & 0xff;
      }
      return v;
   }


   public int TM_Get_Item_I4( int sid, String item, IntBuffer buf, int size, IntBuffer numvals )
   {
      begin( "TM_Get_Item_I4( " + sid + ", \"" + item + "\", " + size + " )" );
      byte[] p = packet( sid );
      if( p == null )
      {
         return errCode;
      }
      int[] v;
      if( item.equals( "CCSDS_APID" ) )
      {
         v = new int[] { ( p[0] & 0x07 ) << 8 | p[1] & 0xff };
      } else if( item.equals( "CCSDS_DATAFRMT_ID" ) )
      {
         v = bytes( p, 12, 13 );
      } else if( item.equals( "CCSDS_HEADER_BYTES" ) )
      {
         v = bytes( p, 0, 12 );
      } else if( item.equals( "CCSDS_MEAT" ) )
      {
         v = bytes( p, 12, p.length );
      } else if( item.equals( "CCSDS_ENTIRE_PACKET" ) )
      {
         v = bytes( p, 0, p.length );
      } else
      {
         return fail( TM_BAD_ITEM, "unknown item \"" + item + "\"" );
      }
      int n = Math.min( v.length, size );
      buf.clear();
      buf.put( v, 0, n );
      buf.flip();
      numvals.put( 0, n );
      if( n < v.length )
      {
         return fail( TM_BUFFER_TOO_SMALL, "item \"" + item + "\" has " + v.length + " values, the buffer size is " + size );
      }
      return TM_SUCCESS;
   }


   public int TM_Get_Item_R8( int sid, String item, DoubleBuffer buf, int size, IntBuffer numvals )
   {
      begin( "TM_Get_Item_R8( " + sid + ", \"" + item + "\", " + size + " )" );
      byte[] p = packet( sid );
      if( p == null )
      {
         return errCode;
      }
      if( !item.equals( "CCSDS_SCET_UR8" ) )
      {
         return fail( TM_BAD_ITEM, "unknown item \"" + item + "\"" );
      }
      /* Bytes 6-9 seconds since 1958, bytes 10-11 the fraction in 1/65536. */
      long seconds = ( p[6] & 0xffL ) << 24 | ( p[7] & 0xff ) << 16 | ( p[8] & 0xff ) << 8 | p[9] & 0xff;
      double fraction = ( ( p[10] & 0xff ) << 8 | p[11] & 0xff ) / 65536.0;
      buf.clear();
      buf.put( ( seconds + fraction ) / 86400.0 - UR8_EPOCH_DAYS );
      buf.flip();
      numvals.put( 0, 1 );
      return TM_SUCCESS;
   }


   public int TM_UR8_to_String( double ur8, CharBuffer buf )
   {
      begin( "TM_UR8_to_String( " + ur8 + " )" );
      LocalDateTime t = LocalDateTime.of( 1982, 1, 1, 0, 0 ).plusNanos( Math.round( ur8 * 86400000.0 ) * 1000000L );
      buf.clear();
      buf.put( t.format( DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss.SSS" ) ) );
      buf.flip();
      return TM_SUCCESS;
   }


   /* Reports the error of the last failing call; it leaves that error in place. */
   public int TM_Error_Stack( int sid, String option, CharBuffer buf, int size, IntBuffer numvals )
   {
      String[] error = ERRORS.get( errCode );
      String text;
      if( option.equals( "name" ) )
      {
         text = error[0];
      } else if( option.equals( "description" ) )
      {
         text = error[1];
      } else if( option.equals( "message" ) )
      {
         text = errMessage;
      } else if( option.equals( "code" ) )
      {
         text = Integer.toString( errCode );
      } else if( option.equals( "stacktrace" ) )
      {
         text = errCall;
      } else
      {
         text = "Name: " + error[0] + "\nDescription: " + error[1] + "\nMessage: " + errMessage
                + "\nCode: " + errCode + "\nStacktrace: " + errCall;
      }
      text = text.substring( 0, Math.min( text.length(), size ) );
      buf.clear();
      buf.put( text );
      buf.flip();
      numvals.put( 0, text.length() );
      return TM_SUCCESS;
   }
}
