import java.nio.IntBuffer;

public class chooser_demo
{
    /** Prints the APID of every packet read from the "chooser" stream.
     */
    public static void main( String[] args )
    {

        /* These three variables are needed to dump values from the TmLib to the java workspace */
        IntBuffer idbuf = IntBuffer.allocate(1);
        IntBuffer numvals = IntBuffer.allocate(1);
        IntBuffer apid = IntBuffer.allocate(1);

        //  Some handy dandy local variables
        int status;         //  The status returned from TmLib calls


        edu.umn.space.swaves.TM TmLib = new edu.umn.space.swaves.TM();

        /* This method returns a unique id to be used to identify the stream selected */
        TmLib.TM_Select_Domain(idbuf, "stereo","stereo_a","swaves","packet");
        int StreamID = idbuf.get( 0 );

        /* Select the "chooser" stream.  Reading goes on as long as
        the returned status is zero.
        */
        status = TmLib.TM_Select_Stream(StreamID, "chooser");

        // A nonzero status from selecting the stream skips the loop entirely.
        while( status == 0 )
        {
           status = TmLib.TM_Find_Event( StreamID );
           // Leaving here, before the item read, keeps a failed find from printing a stale APID.
           if( status != 0 ) break;
           TmLib.TM_Get_Item_I4(StreamID, "CCSDS_APID", apid, 1, numvals);
           System.out.println("APID: " + apid.get(0));
        }
        /*  We only get out once a call returns a nonzero status */ 
        System.out.println("EOF");
    }
}
