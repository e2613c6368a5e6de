import java.nio.CharBuffer;
import java.nio.IntBuffer;

public class errorstack_demo_j
{
    /** Provokes an error and prints the parts of the error stack.
     */
    public static void main( String[] args )
    {

        // Stays 0 unless the item request below fails, and only then is the stack printed.
        int status      = 0;    //  The status returned from TmLib calls

        //  Size of the buffer that receives the error stack text.
        int  ErrorBufferSize = 2500;


	    /* Buffers for the item request */
	    IntBuffer numvals = IntBuffer.allocate(1);

	    // One slot matches the count of 1 passed with the item request.
	    IntBuffer ivalI4  = IntBuffer.allocate(1);

        IntBuffer idbuf = IntBuffer.allocate(1);

        // All four error-stack requests below share this buffer, and each part is printed right
        // after its request.
        CharBuffer ErrorDump = CharBuffer.allocate( ErrorBufferSize );


        edu.umn.space.swaves.TM TmLib = new edu.umn.space.swaves.TM(); 
        TmLib.TM_Select_Domain(idbuf, "stereo","stereo_a","swaves","packet");
        int StreamID = idbuf.get( 0 );

        TmLib.TM_Select_Stream(StreamID, "realtime");

        TmLib.TM_Find_Event( StreamID );


        /* In this program we actually want to generate an
           error.  So lets ask for an item that does not exist. */
        status = TmLib.TM_Get_Item_I4(StreamID, "aaaaTTTTxxxQ",
                                   ivalI4, 1, numvals);


        //  Check to see if we get an error...
        if( status != 0 )
        {
           //  Print the error code
           System.out.println( "Error = " + status );

           //  ---------------------------
           //  Print the error stack information part by part.

           TmLib.TM_Error_Stack(StreamID, "name", ErrorDump,
                              ErrorBufferSize, numvals);
           // Each request asks for one named part of the same error stack; ErrorBufferSize passes
           // the buffer's capacity to the library.
           System.out.println( "Error Name: " + ErrorDump.toString() );

           TmLib.TM_Error_Stack(StreamID, "description",
                                ErrorDump, ErrorBufferSize, numvals);
           System.out.println( "Error Description: " + ErrorDump.toString() );

           TmLib.TM_Error_Stack(StreamID, "message", ErrorDump,
                                ErrorBufferSize, numvals);
           System.out.println( "Error Message: " + ErrorDump.toString() );

           TmLib.TM_Error_Stack(StreamID, "code",
                                ErrorDump, ErrorBufferSize, numvals);
           System.out.println( "Error Code: " + ErrorDump.toString() );
        }  //... end of if-there-was-an-error-to-print
    }
}
