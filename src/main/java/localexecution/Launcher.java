package localexecution;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.text.ParseException;

/**
 * Checks the application security files and puts the application certificate into the user's
 * trusted cacerts keystore. It also updates the user policy and keystore, then starts the main
 * page with mshta.
 */
public class Launcher extends DttvApp implements KeyListener
{

	private static final  String DEFAULT_KEYSTORE_PWD_URL = "keystore.dat";
	private static final  String DEFAULT_KEYSTORE_URL = "keystore.jks";

	/**
	 * Says if the debug application must be launched. 
	 */
	private boolean _launchDebugApp = false;

	@Override
	public void keyTyped( KeyEvent e )
	{
	}

	@Override
	public void keyPressed( KeyEvent e )
	{
		// Ctrl+D pressed before the launch step makes mshta get ?debug=1.
		if( (KeyEvent.CTRL_DOWN_MASK & e.getModifiersEx()) != 0 &&
				KeyEvent.VK_D == e.getKeyCode() )
		{
			_launchDebugApp = true;
		}
	}

	@Override
	public void keyReleased( KeyEvent e )
	{
	}

	@Override
	protected String getIcon()
	{
		return "SATDISH.gif";
	}

	private AppKeyStore readUserTrustedCacertsKeystore()
	{
		File cacertsFile = getDefaultUserKeystorePath_TrustedCacerts();
		if( null == cacertsFile )
		{
			cacertsFile = new File( System.getProperty( "user.home" ) );
		}
		// Read the existing keystore.
		AppKeyStore cacerts = new AppKeyStore( cacertsFile, DEFAULT_USER_KEYSTORE_PWD.toCharArray() );
		cacerts.setFormat( DEFAULT_USER_KEYSTORE_FORMAT );
		cacerts.setProvider( null );
		if( cacertsFile.exists() )
		{
			try
			{
				cacerts.read();
			}
			catch( IOException | GeneralSecurityException e )
			{
				// Warn and go on.
				log( "\nWARNING: can't read trusted cacerts keystore\n" );
				// Only the message is logged.
				log( e.getMessage() );
				log( "\n\n" );
			}
		}
		return cacerts;
	}

	@Override
	public int execute() throws Exception
	{
		// Allows capturing ctrl-d
		addKeyListener( this );
		log( "CHECK APPLICATION SETTINGS\n" );
		
		Certificate cert = null;
		// Look for the application policy.
		PolicyFile appPol = new PolicyFile( DTTV_POLICY_TEMPLATE_FILE );
		// Keystore and pwd. 
		char[] appKeystorePwd = null;
		KeyStore appKeystore = null;
		try
		{
			appPol.read();
			appKeystorePwd = readAppKeystorePwd();
			appKeystore = readAppKeystore();
			cert = appKeystore.getCertificate( DTTV_CERT_ALIAS );
		}
		catch( IOException | ParseException | GeneralSecurityException e )
		{
			// Reported below when the certificate is missing.
			System.err.println( "Exception reading DTTV security files" );
			e.printStackTrace();
		}
		// Reached both when a security file failed to read and when the application keystore lacks
		// the alias.
		if( null == cert )
		{
			throw new Exception( "Can't read DTTV security files. Reinstall the application." );
		}
		log( "[OK]\n" );

		log( "\nCHECK JAVA CERTIFICATES\n" );
		// Read the user's trusted cacerts keystore.
		AppKeyStore store = readUserTrustedCacertsKeystore();
		KeyStore ks = store.getKeystore();
		// Create the keystore file if it is not there.
		if( null == ks )
		{
			File file = store.getFile();
			log( "Creating the keystore file " + file.getAbsolutePath() );
			// Parent folders are created first so the new store file can be written.
			file.getParentFile().mkdirs();
			store.create();
			ks = store.getKeystore();
			// A KeyStore must be loaded before use. load(null) gives an empty store.
			ks.load( null );
		}
		// Add the certificate if it is not there.
		if( null == ks.getCertificate( DTTV_CERT_ALIAS ) )
		{
			log( "\nAdding DTTV certificate to the keystore with alias " );
			log( DTTV_CERT_ALIAS );
			log( "\n" );
			ks.setCertificateEntry( DTTV_CERT_ALIAS, cert );
			store.store( );
		}
		
		log( "[OK]\n" );
		
		
		log( "\nCHECK USER PROFILE\n");

		PolicyFile userPol = null;
		KeyStore userKeystore = null;
		char[] userKeystorePwd = null;
		
		// Flags telling which of the user's policy, keystore and keystore password
		// could not be read and must be written.
		boolean policyReadExc = true, ksReadExc = true, ksPwdReadExc = true;
		try
		{
			userPol = new PolicyFile( PolicyFile.DEFAULT_USER_POLICY );
			userPol.read();
			// A keystore or password URL missing from the user policy is taken from the
			// application policy.
			if( null == userPol.getKeystore() )
			{
				userPol.setKeystore( appPol.getKeystoreStr() );
				userPol.setKeystoreType( appPol.getKeystoreType() );
				userPol.setKeystoreProvider( appPol.getKeystoreProvider() );
			}
			if( null == userPol.getKeystorePwdUrl() )
			{
				userPol.setKeystorePwdUrl( appPol.getKeystorePwdUrlStr() );
			}
			policyReadExc = false;
			userKeystorePwd = AppKeyStore.readPassword( userPol.getKeystorePwdUrl() );
			ksPwdReadExc = false;
			userKeystore = AppKeyStore.readKeystore( 
					userPol.getKeystore(), userPol.getKeystoreType(), 
					userPol.getKeystoreProvider(), userKeystorePwd );
			ksReadExc = false;
		}
		catch( IOException | ParseException | GeneralSecurityException e )
		{
			System.out.println( "Exception reading DTTV security files" );
			e.printStackTrace();
			// Fall back to the application's settings for whatever could not be read.
			if( ksPwdReadExc )
			{
				userKeystorePwd = appKeystorePwd;
			}
			if( policyReadExc )
			{
				userPol = appPol;
			}
			if( ksReadExc )
			{
				userKeystore = appKeystore;
			}
		}
		
		String alias = null;
		try
		{
			// userKeystore is never null here. If its read failed it is the application keystore,
			// which produced cert. A KeyStoreException leaves alias null, so the certificate is
			// added.
			alias = userKeystore.getCertificateAlias( cert );
		}
		catch( KeyStoreException e )
		{
		}
		
		try
		{
			// Add the certificate if it is missing or stored under another alias.
			if( null == alias ||
					! DTTV_CERT_ALIAS.equalsIgnoreCase( alias ) )
			{
				userKeystore.setCertificateEntry( DTTV_CERT_ALIAS, cert);
				// The keystore must be written.
				ksReadExc = true;
			}
			// Always written to the default user policy path, even when userPol fell back to the
			// application policy.
			userPol.setFile( PolicyFile.DEFAULT_USER_POLICY );
			boolean reconfigured = false;
			// The policy is saved after the password and keystore. Any default URL set by
			// saveKeystorePwd or saveKeystore is then part of the policy when it is written.
			if( ksPwdReadExc )
			{
				saveKeystorePwd( userPol, userKeystorePwd );
				reconfigured = true;
			}
			
			if( ksReadExc )
			{
				saveKeystore( userKeystore, userPol, userKeystorePwd );
				reconfigured = true;
			}
			// Add the app rights; the policy is also written if it could not be read.
			if( userPol.addGrants( appPol ) || policyReadExc )
			{
				saveUserPol( userPol );
				reconfigured = true;
			}
			if( reconfigured )
			{
				log( "  Reconfigured\n" );
			}
			log( "[OK]\n" );
		}
		catch( IOException | ParseException | GeneralSecurityException e )
		{
			System.err.println( "Exception saving user's security files" );
			e.printStackTrace();
			log( "[WARN] Can't configure user profile.\n" );
			log( "RECONFIGURE IF APPLICATION DOES NOT WORK.\n" );
		}
		// Security done.
		
		log( "\nLAUNCH MAIN PAGE\n" );
		
		// Run mshta, and return.
		File htaFile = new File("index.hta");
		// The query goes inside the quotes, as in mshta "C:\app\index.hta?debug=1".
		StringBuilder cmd = new StringBuilder( "mshta \"" ).append( htaFile.getAbsolutePath() );
		if( _launchDebugApp )
		{
			cmd.append( "?debug=1" );
		}
		cmd.append( '"' );
		// A null result is treated as a failure to start mshta and gives exit code 1.
		if( null == runCmdAndContinue( cmd.toString() ) )
		{
			log( "[NOK]\n" );
			return 1;
		}
		log( "[OK]\n" );
		return 0;
	}

	/**
	 * Writes the given keystore password to the file indicated by the url in the policy file.
	 * If the policy do not contain the url, the default path and file name are written. 
	 * @param policyFile	Policy, already read. 
	 * @param pwd			New keystore passwd. 
	 * @throws IOException	usual IO errors writing the new file.
	 * @throws ParseException 
	 */
	private void saveKeystorePwd( PolicyFile policyFile, char[] pwd ) throws IOException, ParseException
	{
		String url = null;
		try
		{
			url = policyFile.getKeystorePwdUrlFile();
		}
		catch( MalformedURLException | ParseException e )
		{
			// Applied the default below.
		}
		// The policy has no proper url. never mind
		if( null == url  )
		{
			policyFile.setKeystorePwdUrl( DEFAULT_KEYSTORE_PWD_URL );
			// Set the url.
			url = policyFile.getKeystorePwdUrlFile();
		}
		// Keep a copy of the existing file.
		backupFile( url );
		FileWriter output = new FileWriter( url );
		try
		{
			output.write( pwd );
		}
		finally
		{
			// Errors on close are ignored once the write has been attempted.
			try{ output.close(); }catch( Exception e){};
		}
	}
	/**
	 * Stores the given keystore into the file indicated by the url in the policy file.
	 * If the policy do not contain the url, the default path and file name are written. 
	 * @param keystore		Keystore to store. 
	 * @param policyFile	Policy, already read. 
	 * @param pwd			New keystore passwd. 
	 * @throws IOException	usual IO errors writing the new file.
	 * @throws GeneralSecurityException 
	 * @throws ParseException 
	 */
	private void saveKeystore( KeyStore keystore, PolicyFile policyFile, 
			char[] pwd) throws GeneralSecurityException, ParseException, IOException
	{
		String url = null;
		try
		{
			url = policyFile.getKeystoreFile();
		}
		catch( IOException | ParseException e )
		{
		}
		// The policy has no proper url. never mind
		if( null == url  )
		{
			policyFile.setKeystore( DEFAULT_KEYSTORE_URL );
			// Set the url.
			url = policyFile.getKeystoreFile();
		}
		// Potentially overwriting the keystore.
		backupFile( url );
		FileOutputStream output = new FileOutputStream( url );
		try
		{
			keystore.store( output, pwd);
		}
		finally
		{
			try{output.close(); } catch( IOException e ){};
		}
	}

	/**
	 * Stores the given policy file into its file path. 
	 * @throws IOException	usual IO errors writing the new file.
	 */
	private void saveUserPol( PolicyFile policyfile ) throws IOException
	{
		backupFile( policyfile.getFile());
		policyfile.store();
	}

	
	/**
	 * Creates a backup file by appending the first free number to the file name. 
	 * @param origPath	Path to the original file. 
	 * @return	true if there has been a renaming.
	 */
	private boolean backupFile( String origPath )
	{
		boolean renamed = false;
		File	f = new File( origPath );
		File 	bak = null;
		// Only if it exists.
		if( f.exists() )
		{
			String bakName = f.getName();
			StringBuilder bakFn = new StringBuilder( bakName );
			// Digits are appended with no separator. If keystore.jks0 exists, keystore.jks is
			// renamed to keystore.jks1.
			int i = 0;
			while( null == bak )
			{
				bakFn.setLength( bakName.length() );
				bakFn.append( i );
				if( null != f.getParent() )
				{
					bak = new File( f.getParent(), bakFn.toString() );
				}
				else
				{
					bak = new File( bakFn.toString() );
				}
				if( bak.exists() )
				{
					bak = null; 
				}
				i++;
			}
			// Callers write the new file whatever this returns.
			renamed = f.renameTo( bak );
		}
		return renamed;
	}
	
	
	/**
	 * Entry point. 
	 */
	public static void main( String[] args )
	{
		new Launcher().doMain( args );
	}

}
