/*
 * Runs each example program as a separate java process and checks the lines it prints against
 * fixed text. Each test appends packet bytes to a temporary data file and points the program at
 * that file through an environment setting. The program's standard output and error are merged
 * into a second temporary file. Programs that keep running are read with lines(n), and programs
 * that end on their own are read with linesAtEnd(). Every test must call start, because stop kills
 * proc whatever the test did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Runs each program as a user does: a child java process reading a packet file. */
public class ProgramsTest
{
   /* APID 33, 2020-01-01 00:00:00.500, DATAFRMT_ID 5, 15 bytes. */
   private static final String P1 = "08 21 c0 00 00 08 74 9e 3f 80 80 00 05 aa bb";
   /* APID 500, 2020-01-01 00:00:01.250, DATAFRMT_ID 7, 15 bytes. */
   private static final String P2 = "09 f4 c0 01 00 08 74 9e 3f 81 40 00 07 01 02";
   /* APID 33, 2020-01-01 00:00:02.000, DATAFRMT_ID 5, 25 bytes. */
   private static final String P3 = "08 21 c0 02 00 12 74 9e 3f 82 00 00 05 10 11 12 13 14 15 16 17 18 19 1a 1b";
   /**
    * Separator line that the dump_packet output shows after each packet it dumps.
    */
   private static final String DASHES = "-----------------------------------------------------------------------";

   private File data;
   private File out;
   private Process proc;

   private void append( String... packets ) throws Exception
   {
      for( String p : packets )
      {
         // APPEND writes after whatever the file already holds, so packets added while a program
         // runs reach it as new data. The file already exists from createTempFile, so no CREATE
         // option is needed.
         Files.write( data.toPath(), HexFormat.ofDelimiter( " " ).parseHex( p ), StandardOpenOption.APPEND );
      }
   }

   @Before
   public void files() throws Exception
   {
      data = File.createTempFile( "packets", ".bin" );
      out = File.createTempFile( "out", ".txt" );
   }

   private void start( String program, String setting, String file, String stdin ) throws Exception
   {
      // Reusing this JVM's class path lets the child find the program classes by plain class name,
      // together with the library classes they call.
      ProcessBuilder pb = new ProcessBuilder( "java", "-cp", System.getProperty( "java.class.path" ), program );
      pb.environment().put( setting, file );
      // Merging stderr means error reports land in the same file, in the order they were written.
      // Sending output to a file rather than a pipe means the child can never block on a full pipe
      // that nobody reads.
      proc = pb.redirectErrorStream( true ).redirectOutput( out ).start();
      // Closing stdin after the given text gives the program end of input, so only the supplied
      // answer, such as "5\n", is ever read.
      proc.getOutputStream().write( stdin.getBytes() );
      proc.getOutputStream().close();
   }

   /* The output once it has n lines, or once the program has ended. */
   private List<String> lines( int n ) throws Exception
   {
      // Polls every 100 ms for at most 100 rounds, about 10 s. It stops early once n lines exist
      // or the process has died. If fewer lines arrive it returns them anyway, so the assertion
      // fails and shows what was printed.
      for( int i = 0; i < 100 && proc.isAlive() && Files.readAllLines( out.toPath() ).size() < n; i++ )
      {
         Thread.sleep( 100 );
      }
      return Files.readAllLines( out.toPath() );
   }

   private List<String> linesAtEnd() throws Exception
   {
      // A program that is still running after 10 s fails here instead of hanging the test.
      assertTrue( "ends by itself", proc.waitFor( 10, TimeUnit.SECONDS ) );
      return Files.readAllLines( out.toPath() );
   }

   @After
   public void stop()
   {
      // Programs on the realtime stream do not end by themselves, so each one is killed after its
      // test.
      proc.destroyForcibly();
      data.delete();
      out.delete();
   }

   @Test
   public void packetsPrintsOneLinePerPacket() throws Exception
   {
      append( P1, P2 );
      start( "packets", "TM_REALTIME", data.getPath(), "" );
      assertEquals( Arrays.asList(
         "000001 2020-01-01 00:00:00.500 08 21 c0 00 00 08 74 9e 3f 80 80 00 05 ... aa bb (ac)",
         "000002 2020-01-01 00:00:01.250 09 f4 c0 01 00 08 74 9e 3f 81 40 00 07 ... 01 02 (e2)" ), lines( 2 ) );
   }

   @Test
   public void apidFollowsTheRealtimeFile() throws Exception
   {
      append( P1 );
      // Only P1 is in the file when the program starts, so the first read must see exactly one
      // APID line.
      start( "apid_j", "TM_REALTIME", data.getPath(), "" );
      assertEquals( Arrays.asList( "APID: 33" ), lines( 1 ) );
      // P2 is appended while the program runs, and the second line appears only if the program
      // picks up data added to the file after startup.
      append( P2 );
      assertEquals( Arrays.asList( "APID: 33", "APID: 500" ), lines( 2 ) );
   }

   @Test
   public void dumpPacketDumpsThePacketsOfTheChosenFormat() throws Exception
   {
      append( P1, P2, P3 );
      start( "dump_packet", "TM_REALTIME", data.getPath(), "5\n" );
      // In this expected output the prompt has no line break, so the first packet header follows
      // it on the same line. The packet with DATAFRMT_ID 7 gets a header line but no dump. The
      // 25-byte packet wraps after 20 bytes to a row at offset 00020.
      assertEquals( Arrays.asList(
         "Select DATAFRMT_ID > 2020-01-01 00:00:00.500  DATAFRMT_ID: 5",
         " 00000   08 21 c0 00 00 08 74 9e 3f 80    80 00 05 aa bb ( ac)",
         DASHES,
         "2020-01-01 00:00:01.250  DATAFRMT_ID: 7",
         "2020-01-01 00:00:02.000  DATAFRMT_ID: 5",
         " 00000   08 21 c0 02 00 12 74 9e 3f 82    00 00 05 10 11 12 13 14 15 16",
         " 00020   17 18 19 1a 1b ( d7)",
         DASHES ), lines( 8 ) );
   }

   @Test
   public void chooserPrintsEachApidThenEof() throws Exception
   {
      append( P1, P2 );
      start( "chooser_demo", "TM_CHOOSER", data.getPath(), "" );
      // The chooser stream is read once rather than followed, so the program reaches EOF and
      // exits, which is why linesAtEnd is used.
      assertEquals( Arrays.asList( "APID: 33", "APID: 500", "EOF" ), linesAtEnd() );
   }

   @Test
   public void errorstackDemoPrintsTheUnknownItemError() throws Exception
   {
      append( P1 );
      start( "errorstack_demo_j", "TM_REALTIME", data.getPath(), "" );
      assertEquals( Arrays.asList(
         "Error = -5",
         "Error Name: TM_BAD_ITEM",
         "Error Description: The item is not known",
         "Error Message: unknown item \"aaaaTTTTxxxQ\"",
         "Error Code: -5" ), linesAtEnd() );
   }

   @Test
   public void packetsExitsOnAMissingFile() throws Exception
   {
      // Adding a suffix to a freshly created temp file name gives a path that does not exist.
      String missing = data.getPath() + ".missing";
      start( "packets", "TM_REALTIME", missing, "" );
      // The expected message includes the text of the exception thrown on open, so it depends on
      // how the platform words a missing file.
      assertEquals( Arrays.asList(
         "Name: TM_BAD_STREAM",
         "Description: The stream is not known, its setting is not set or its file can't be opened",
         "Message: stream \"realtime\": can't open " + missing + " (" + missing + " (No such file or directory))",
         "Code: -2",
         "Stacktrace: TM_Select_Stream( 1, \"realtime\" )",
         "The error was fatal",
         "Exiting this process",
         "Bye" ), linesAtEnd() );
   }
}
