/*
 * Asks the user for a data format id, then reads packets from the realtime stream without end. For
 * each packet it prints the SCET time as a string and the packet's data format id. When that id
 * matches the chosen one, the whole packet is printed as a hex dump with a five-digit decimal
 * offset and a one-byte checksum. All TM calls share the one stream id set in the constructor and
 * the same item buffers, so each item read replaces the last. Most call statuses pass through
 * errorHandle.
 */
import edu.umn.space.swaves.TM;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

public class dump_packet
{
  /** Java dump_packet program
  */

   private TM TmLib = new TM(); 
   /**
    * Holds the status of the latest TM call; errorHandle treats zero as success and a negative
    * value as fatal.
    */
   private int ok;   //  The status returned from TmLib calls

   /* The buffer size is large enough to hold a whole packet.
      If you expect to have bigger STEREO packets then it should
      be increased as otherwise it breaks the code. */
   private int BufferSize = 2000;
   /**
    * Shared by every integer item read; the hex dump reads it with relative get(), so its position
    * advances as bytes are printed.
    */
   private IntBuffer ItemI4Buffer = IntBuffer.allocate( BufferSize );
   private DoubleBuffer ItemR8Buffer = DoubleBuffer.allocate( BufferSize );
   private CharBuffer ErrorDump   = CharBuffer.allocate( BufferSize );

   private CharBuffer dateBuf = CharBuffer.allocate( BufferSize );
   /**
    * Receives how many values the latest TM call returned; the hex dump takes its byte count from
    * here.
    */
   private IntBuffer  numvals = IntBuffer.allocate(1);
   private IntBuffer   idbuf = IntBuffer.allocate(1);

   private int StreamID;
   private int DataFormatId;
   /**
    * Stays 0 until setDesiredDataFormatId is called.
    */
   private int DesiredDataFormatId;

   private String outString;

   /** Constructor for dump_packet demo program.
    */
   public dump_packet()
   {
       ok = TmLib.TM_Select_Domain(idbuf, "stereo","stereo_a","swaves","packet");
       errorHandle( ok );
       // The relative get reads slot 0 and advances the position; it is read only once, so that
       // does not matter.
       StreamID = idbuf.get();
   }


   public void setDesiredDataFormatId( int id )
   {
       DesiredDataFormatId = id;
   }

   public void showPackets()
   {
       ok = TmLib.TM_Select_Stream(StreamID, "realtime");  
       errorHandle( ok );
 
       while( true )
       {
           ok=TmLib.TM_Find_Event( StreamID );
           errorHandle( ok );

           ok=TmLib.TM_Get_Item_R8(StreamID,"CCSDS_SCET_UR8", ItemR8Buffer, BufferSize, numvals);
           errorHandle( ok );
 
           // clear() sets position to 0 and limit to capacity before the buffer is reused for this
           // conversion.
           dateBuf.clear();
           TmLib.TM_UR8_to_String( ItemR8Buffer.get(0),dateBuf );
           outString = dateBuf.toString();

           ok=TmLib.TM_Get_Item_I4(StreamID,"CCSDS_DATAFRMT_ID", ItemI4Buffer, BufferSize, numvals);
           errorHandle( ok );

           DataFormatId = ItemI4Buffer.get(0);
           outString += "  DATAFRMT_ID: " + DataFormatId;
           System.out.println( outString );

           // Only packets of the chosen format get the full hex dump.
           if( DataFormatId == DesiredDataFormatId )
           {
               sendAllCcsdsBytesPacketToStdout();
           }
       }
   }


   private void sendAllCcsdsBytesPacketToStdout()
   {
       ok=TmLib.TM_Get_Item_I4(StreamID,"CCSDS_ENTIRE_PACKET", ItemI4Buffer, BufferSize, numvals);
       errorHandle( ok );

       outString = " ";

       int rowCount = 0;
       int numBytesPerRow = 20;
       // For 47 values this gives two full rows at offsets 00000 and 00020, then a final row of 7
       // bytes at 00040.
       int numItemsInBuffer = numvals.get(0);
       int numFullRows = numItemsInBuffer/numBytesPerRow;
       for( int rowNum = 0; rowNum < numFullRows; rowNum++ )
       {
           String offsetStr = Integer.toString( rowCount*numBytesPerRow );
           // Left-pads the decimal offset to five digits; row 3 gives 60, printed as 00060.
           while( offsetStr.length() < 5 )
           {
               offsetStr = "0" + offsetStr;
           }
           outString += offsetStr + "  ";
           outString += next10BytesAsHexString( ItemI4Buffer ) + "   ";
           outString += next10BytesAsHexString( ItemI4Buffer ) + "\n ";
           rowCount++;
       }
       int numBytesInFinalRowDisplay = numItemsInBuffer % numBytesPerRow;
       if( numBytesInFinalRowDisplay != 0 )
       {
           String offsetStr = Integer.toString( rowCount*numBytesPerRow );
           while( offsetStr.length() < 5 )
           {
               offsetStr = "0" + offsetStr;
           }
           outString += offsetStr + "  ";

           // Fewer than 10 leftover bytes print with no group gap; 13 print as 10 bytes, three
           // spaces, then 3 bytes.
           if ( numBytesInFinalRowDisplay < 10 )
           {
               for( int n = 0; n < numBytesInFinalRowDisplay; n++)
               {
                   outString += getTwoDigitHexStr( ItemI4Buffer.get() );
               }
           } else
           {
               outString += next10BytesAsHexString( ItemI4Buffer );
               outString += "   ";
               for( int n = 0; n < numBytesInFinalRowDisplay-10; n++)
               {
                   outString += getTwoDigitHexStr( ItemI4Buffer.get() );
               }
           }
       }

       /* Fetch the whole packet again before computing its checksum. */
       ok=TmLib.TM_Get_Item_I4(StreamID,"CCSDS_ENTIRE_PACKET", ItemI4Buffer, BufferSize, numvals);
       outString += " (" + getTwoDigitHexStr( checkSum( ItemI4Buffer )) + ")" ;

       System.out.println( outString );
       System.out.println( "-----------------------------------------------------------------------" );
   }


   /**
    * Sums the absolute slots 0 to limit()-1, ignoring position, and keeps the low 8 bits. For
    * example, bytes 0xff and 0x02 sum to 0x101, which gives 0x01.
    */
   private int checkSum( IntBuffer buf )
   {
       int sum = 0;
       for( int j = 0; j < buf.limit(); j++ )
       {
           sum += buf.get(j);
       }
       return (sum & 0xff);
   }


   /**
    * Advances the buffer position by ten, so successive calls walk through the packet in order.
    */
   private String next10BytesAsHexString( IntBuffer buf )
   {
       String hexValStr = "";
       for( int n = 0; n < 10; n++)
       {
           hexValStr += getTwoDigitHexStr( buf.get() );
       }
       return hexValStr;
   }


   /**
    * Pads a one-digit hex value with a zero and adds a leading space; 5 gives " 05" and 171 gives
    * " ab".
    */
   private String getTwoDigitHexStr( int val )
   {
       String hexStr = Integer.toHexString( val );
       if( hexStr.length() != 2 )
       {
           hexStr = "0" + hexStr;
       }
       return " " + hexStr;
   }


   /** Error handling  routine. Takes the error code passed in as 
   * an int argument and handles it.  The ErrorStack is printed in full
   * verbosity to standard output.  If the error code passed in is nonfatal
   * the process waits and continues, then the stack trace is printed.
   * But if the error code passed in is fatal, the program exits.
   * @param status The number of the error passed in.
   */
   public void errorHandle( int status )
   {
       if (status != 0)
       {
           TmLib.TM_Error_Stack(StreamID, "verbose", ErrorDump, 
			BufferSize, numvals);
           System.out.println( ErrorDump.toString() );

           // A negative status exits with code 0 before the stacktrace below is printed. A
           // positive one waits and then falls through to it.
           if ( status < 0 )
           {
              System.out.println( "Error Number: " + status );
              System.out.println( "The error was fatal" );
              System.out.println( "Exiting this process" );
              System.out.println( "Bye" );
              System.exit(0);
           } else 
           {
              System.out.println( "Error Number: " + status );
              System.out.println( "The error was not fatal" );
              System.out.println( "This process will continue" );
 
              /* Pause for five seconds before going on. */
              try{ Thread.sleep(5000); }
                    catch( InterruptedException ie ){ie.printStackTrace(); }
           }
           TmLib.TM_Error_Stack(StreamID, "stacktrace", ErrorDump, 
			BufferSize, numvals);
           System.out.println( ErrorDump.toString() );
       }
   }


   public static void main( String[] args )
   {
       dump_packet dp = new dump_packet();

       BufferedReader stdin =
                           new BufferedReader(new InputStreamReader(System.in));
       try
       {
           System.out.print( "Select DATAFRMT_ID > " );
           // If reading throws IOException, the desired id keeps its default 0, so packets of
           // format 0 are dumped.
           int inInteger = Integer.parseInt(stdin.readLine());
           dp.setDesiredDataFormatId( inInteger );
       } catch( IOException e )
       {
           e.printStackTrace();
       }

       dp.showPackets();
   }   //  main
}   //  dump_packet class
