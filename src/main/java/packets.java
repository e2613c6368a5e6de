import edu.umn.space.swaves.TM;

import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

public class packets
{
  /** Java packets program
  */

   private TM TmLib = new TM(); 
   private int ok;   //  The status returned from TmLib calls

   /* The buffer size is large enough to hold a whole packet.
      If you expect to have bigger STEREO packets then it should
      be increased as otherwise it breaks the code. */
   private int BufferSize = 2000;
   private IntBuffer ItemI4Buffer = IntBuffer.allocate( BufferSize );
   private DoubleBuffer ItemR8Buffer = DoubleBuffer.allocate( BufferSize );
   private CharBuffer ErrorDump   = CharBuffer.allocate( BufferSize );

   private IntBuffer  numvals = IntBuffer.allocate(1);
   /**
    * Runs from 1 to 999999 and then wraps, so the printed counter always fits six digits.
    */
   private int         count  = 1;
   private IntBuffer   idbuf = IntBuffer.allocate(1);
   private int StreamID;

   private CharBuffer dateBuf = CharBuffer.allocate( BufferSize );


   /** Constructor for packets demo program.
    */
   public packets()
   {
        ok = TmLib.TM_Select_Domain(idbuf, "stereo","stereo_a","swaves","packet");
        errorHandle( ok );
        StreamID = idbuf.get();
   }


   public void showPackets()
   {
       ok = TmLib.TM_Select_Stream(StreamID, "realtime");  
       errorHandle( ok );
 
       while( true )
       {
           ok=TmLib.TM_Find_Event( StreamID );
           errorHandle( ok );

           String outString = getCountString();
           outString += " ";

           ok=TmLib.TM_Get_Item_R8(StreamID,"CCSDS_SCET_UR8", ItemR8Buffer, BufferSize, numvals);
           errorHandle( ok );
 
           dateBuf.clear();
           TmLib.TM_UR8_to_String( ItemR8Buffer.get(0),dateBuf );
           outString += dateBuf.toString();

           // The loop prints exactly as many header values as the library reported in numvals.
           ok=TmLib.TM_Get_Item_I4(StreamID,"CCSDS_HEADER_BYTES", ItemI4Buffer, BufferSize, numvals);
           errorHandle( ok );
           for( int j = 0; j < numvals.get(0); j++ )
           {
               outString += " " + getTwoDigitHexStr( ItemI4Buffer.get(j) );
           }

           ok=TmLib.TM_Get_Item_I4(StreamID,"CCSDS_MEAT", ItemI4Buffer, BufferSize, numvals);
           errorHandle( ok );
           // Prints only the first value of the data part; the ellipsis and the last two entries
           // below stand for the rest.
           for( int j = 0; j < 1; j++ )
           {
               outString += " " + getTwoDigitHexStr( ItemI4Buffer.get(j) );
           }
           outString += " ...";

           // Reads the two entries just below the buffer limit by absolute index, leaving the
           // position unchanged.
           for( int j = ItemI4Buffer.limit() - 2; j < ItemI4Buffer.limit(); j++ )
           {
               outString += " " + getTwoDigitHexStr( ItemI4Buffer.get(j) );
           }

           ok=TmLib.TM_Get_Item_I4(StreamID,"CCSDS_ENTIRE_PACKET", ItemI4Buffer, BufferSize, numvals);

           outString += " (" + getTwoDigitHexStr( checkSum( ItemI4Buffer )) + ")" ;

           System.out.println( outString );
       }
   }

   private int checkSum( IntBuffer buf )
   {
       int sum = 0;
       for( int j = 0; j < buf.limit(); j++ )
       {
           sum += buf.get(j);
       }
       return (sum & 0xff);
   }


   private String getCountString()
   {
       // Wrapping back to 1 here keeps the zero padding below at exactly six digits, e.g. 42
       // becomes 000042.
       if (count == 1000000)
       count=1;

       String countStr = Integer.toString(count);
       while( countStr.length() < 6 )
       {
           countStr = "0" + countStr;
       }

       count++;
       return countStr;
   }


   private String getTwoDigitHexStr( int val )
   {
       // Unlike in dump_packet, there is no leading space; callers add their own separator.
       String hexStr = Integer.toHexString( val );
       if( hexStr.length() != 2 )
       {
           hexStr = "0" + hexStr;
       }
       return hexStr;
   }



   /** Error handling  routine. Takes the error code passed in as 
   * an int argument and handles it.  The ErrorStack is printed in full
   * verbosity to standard output.  If the error code passed in is nonfatal
   * the process waits and continues.
   * But if the error code passed in is fatal, the program exits.
   * @param status The number of the error passed in.
   */
   public void errorHandle( int status )
   {
       // Zero means success. Unlike in dump_packet, no error number or stack trace is printed,
       // only the verbose stack.
       if (status != 0)
       {
           TmLib.TM_Error_Stack(StreamID, "verbose", ErrorDump, 
			BufferSize, numvals);
           System.out.println( ErrorDump.toString() );

           if ( status < 0 )
           {
              System.out.println( "The error was fatal" );
              System.out.println( "Exiting this process" );
              System.out.println( "Bye" );
              System.exit(0);
           } else 
           {
              System.out.println( "The error was not fatal" );
              System.out.println( "This process will continue" );
 
              /* Pause for five seconds before going on. */
              try{ Thread.sleep(5000); }
                    catch( InterruptedException ie ){ie.printStackTrace(); }
           }
       }
   }



   public static void main( String[] args )
   {
       packets p = new packets();
       p.showPackets();
   }
}
