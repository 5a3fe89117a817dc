/*
 * Runs the Launcher in a child JVM as a user would and checks the files it leaves. run starts
 * LauncherRun in a chosen folder with target/classes and target/test-classes, user.home and
 * APPDATA under the temporary folder and stubs first on PATH; the program it launches logs its
 * command line to the file named by MSHTA_LOG. run returns the output up to END and keeps the
 * Process in _proc for waitFor and destroy. read and files then inspect the results; files records
 * each path with its time and length, so a run that writes anything shows up.
 */
package localexecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Launcher's job as a user runs it: a child JVM in the application's folder, with APPDATA
 * and the user home in a temporary folder and stubs/ first on the PATH.
 */
public class LauncherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process _proc;

	/**
	 * Runs LauncherRun with arg in folder dir and user home; returns what it prints up to END.
	 */
	private String run( File dir, String home, String arg ) throws Exception
	{
		// The home folder exists before the run, so "empty" gives a home that exists but holds
		// nothing.
		new File( tmp.getRoot(), home ).mkdirs();
		ProcessBuilder pb = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java",
				"-Duser.home=" + tmp.getRoot() + "/" + home, "-cp", new File( "target/classes" ).getAbsolutePath()
				+ File.pathSeparator + new File( "target/test-classes" ).getAbsolutePath(),
				"localexecution.LauncherRun", arg ).directory( dir ).redirectErrorStream( true );
		pb.environment().put( "APPDATA", tmp.getRoot() + "/AppData/Roaming" );
		pb.environment().put( "MSHTA_LOG", tmp.getRoot() + "/mshta.log" );
		pb.environment().put( "PATH", new File( "stubs" ).getAbsolutePath() + ":" + System.getenv( "PATH" ) );
		_proc = pb.start();
		StringBuilder out = new StringBuilder();
		BufferedReader r = new BufferedReader( new InputStreamReader( _proc.getInputStream() ) );
		// Reading stops at END, leaving the process to the caller's waitFor; standard error is
		// merged into this stream.
		for( String l = r.readLine(); null != l && !"END".equals( l ); l = r.readLine() )
		{
			out.append( l ).append( '\n' );
		}
		return out.toString();
	}

	private String read( String file ) throws Exception
	{
		return Files.readString( new File( tmp.getRoot(), file ).toPath() );
	}

	private List<String> files( String dir ) throws Exception
	{
		// Files.walk also lists the folder itself.
		return Files.walk( new File( tmp.getRoot(), dir ).toPath() ).map( Path::toFile )
				.map( f -> f + " " + f.lastModified() + " " + f.length() ).collect( Collectors.toList() );
	}

	@Test
	public void firstRunConfiguresSecondChangesNothing() throws Exception
	{
		// The first run must pass each step, reconfiguring the profile, and close within 20
		// seconds. The certificate must then be readable from the Java trusted store with an empty
		// password and from home/dttv.jks with the password in dttv.dat.
		String log = run( new File( "app" ), "home", "run" );
		assertTrue( log, log.matches( "(?s).*CHECK APPLICATION SETTINGS\n\\[OK].*CHECK JAVA CERTIFICATES\n.*\\[OK]"
				+ ".*CHECK USER PROFILE\n  Reconfigured\n\\[OK].*LAUNCH MAIN PAGE\n\\[OK].*" ) );
		assertTrue( "closes by itself", _proc.waitFor( 20, TimeUnit.SECONDS ) );
		assertEquals( "mshta: " + new File( "app/index.hta" ).getAbsolutePath() + "\n", read( "mshta.log" ) );
		assertNotNull( DttvApp.readCertificate( new File( tmp.getRoot(), "AppData/LocalLow/Sun/Java/Deployment/security/"
				+ "trusted.cacerts" ).toURI().toURL(), "JKS", null, new char[0], DttvApp.DTTV_CERT_ALIAS ) );
		assertNotNull( DttvApp.readCertificate( new File( tmp.getRoot(), "home/dttv.jks" ).toURI().toURL(), "JKS", null,
				read( "home/dttv.dat" ).toCharArray(), DttvApp.DTTV_CERT_ALIAS ) );
		// A second run must leave every file in home and AppData with the same time and length.
		List<String> before = files( "home" );
		before.addAll( files( "AppData" ) );
		run( new File( "app" ), "home", "run" );
		assertTrue( _proc.waitFor( 20, TimeUnit.SECONDS ) );
		List<String> after = files( "home" );
		after.addAll( files( "AppData" ) );
		assertEquals( before, after );
		// Java itself reads the policy that the Launcher wrote.
		assertTrue( run( new File( "app" ), "home", "perm" ).contains( "perm true" ) );
		assertTrue( run( new File( "app" ), "empty", "perm" ).contains( "perm false" ) );
	}

	@Test
	public void olderPolicyKeptAndMergedCtrlDLaunchesDebug() throws Exception
	{
		// An older policy, a broken dttv.jks and an existing dttv.jks0 are in place. The old
		// policy is kept as .java.policy0, and the broken keystore goes to dttv.jks1 because
		// dttv.jks0 is taken.
		String older = "grant {\n\tpermission java.util.PropertyPermission \"dttv\", \"read\";\n};\n";
		tmp.newFolder( "home" );
		Files.writeString( new File( tmp.getRoot(), "home/.java.policy" ).toPath(), older );
		Files.writeString( new File( tmp.getRoot(), "home/dttv.jks" ).toPath(), "broken" );
		Files.writeString( new File( tmp.getRoot(), "home/dttv.jks0" ).toPath(), "earlier" );
		run( new File( "app" ), "home", "debug" );
		assertTrue( _proc.waitFor( 20, TimeUnit.SECONDS ) );
		// The debug run launches the page with "?debug=1".
		assertEquals( "mshta: " + new File( "app/index.hta" ).getAbsolutePath() + "?debug=1\n", read( "mshta.log" ) );
		assertEquals( older, read( "home/.java.policy0" ) );
		assertEquals( "earlier", read( "home/dttv.jks0" ) );
		assertEquals( "broken", read( "home/dttv.jks1" ) );
		PolicyFile pol = new PolicyFile( tmp.getRoot() + "/home/.java.policy" );
		pol.read();
		PolicyFile old = new PolicyFile( tmp.getRoot() + "/home/.java.policy0" );
		old.read();
		PolicyFile app = new PolicyFile( "app/dttv.policy" );
		app.read();
		// addGrants returning false for both the old and the application policy shows the written
		// policy already holds all their grants.
		assertFalse( pol.addGrants( old ) || pol.addGrants( app ) );
	}

	@Test
	public void missingPasswordFileShowsErrorAndWaits() throws Exception
	{
		File dir = tmp.newFolder( "app" );
		// dttv.dat is left out of the copied files, so the Launcher must log the error and keep
		// running, still alive after 4 seconds.
		for( String f : new String[] { "dttv.policy", "dttv.jks", "index.hta", "SATDISH.gif" } )
		{
			Files.copy( new File( "app", f ).toPath(), new File( dir, f ).toPath() );
		}
		String log = run( dir, "home", "run" );
		assertTrue( log, log.contains( "[ERROR]" )
				&& log.contains( "Can't read DTTV security files. Reinstall the application." ) );
		assertFalse( "waits until closed", _proc.waitFor( 4, TimeUnit.SECONDS ) );
		_proc.destroy();
	}
}
