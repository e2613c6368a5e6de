/*
 * Selects the stereo_a swaves packet domain and its realtime stream through the TM library. It
 * then loops forever, finding each next event and printing its CCSDS_APID value. The loop has no
 * exit.
 */
import java.nio.IntBuffer;

public class apid_j
{
    /** Prints the APID of every packet read from the realtime stream.
     */

    public static void main( String[] args )
    {
        IntBuffer  numvals  = IntBuffer.allocate(1);
        IntBuffer  apid  = IntBuffer.allocate(1);
        IntBuffer idbuf = IntBuffer.allocate(1);
        edu.umn.space.swaves.TM TmLib = new edu.umn.space.swaves.TM();

        TmLib.TM_Select_Domain(idbuf, "stereo","stereo_a","swaves","packet");
        // The id written into idbuf names the stream for every later call.
        int StreamID = idbuf.get( 0 );

        TmLib.TM_Select_Stream(StreamID, "realtime");

        while( true )
        {
           TmLib.TM_Find_Event( StreamID );
           TmLib.TM_Get_Item_I4(StreamID, "CCSDS_APID", apid, 1, numvals);
           System.out.println("APID: " + apid.get(0));
        }
    }
}
