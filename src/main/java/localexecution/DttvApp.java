package localexecution;

import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * 
 * Clase base para la ejecuci?n de programas con las clases DTTV
 * 
 */
public abstract class DttvApp {
	// Constantes
	/// T?tulo de la ventana del programa
	public static final String APP_TITTLE = "PROMAX Dttv Control";
	
	/// Fichero de configuraci?n java de usuario
	public static final String USER_DEPLOYMENT_FILE_SUBPATH = "/Sun/Java/Deployment/deployment.properties";
	/// Contrase?a por defecto para el almac?n de certificados de usuario de Java
	public static final String DEFAULT_USER_KEYSTORE_PWD = "";
	/// Formato por defecto para el almac?n de certificados de usuario de Java
	public static final String DEFAULT_USER_KEYSTORE_FORMAT = "JKS";
	/// Fichero por defecto para el almac?n de certificados de usuario de Java
	public static final String DEFAULT_USER_KEYSTORE_SUBPATH = "/Sun/Java/Deployment/security/trusted.cacerts";

	/// Fichero de pol?ticas de DTTV
	public static final String DTTV_POLICY_TEMPLATE_FILE = "dttv.policy";
	/// Fichero de el almac?n de claves de DTTV
	public static final String DTTV_KEYSTORE_FILE = "dttv.jks";
	/// Fichero con la cantrase?a del almac?n de claves de DTTV
	public static final String DTTV_PASSWORD_FILE = "dttv.dat";
	/// Formato del almac?n de claves de DTTV
	public static final String DTTV_KEYSTORE_FORMAT = "JKS";
	/// Alias del certificado en el almac?n de certificados
	public static final String DTTV_CERT_ALIAS = "dttvapp-F5FAD78A85574610B6774A4509CCA669";
	/// URL del JAR de la p?gina principal
	public static final String DTTV_JAR_URL = "file://./GalnoLio.jar";

	/// Permisos utilizados por DTTV
	public static final Permission[] DTTV_PERMISIONS = {
		new SocketPermission( "*", "connect,resolve"),
		new FilePermission("/*", "read,write")};
	/// Offset que se siuma al c?digo de error de la aplicaci?n
	public static final int CUSTOM_APP_ERR_OFFSET = 100;

    private static Runtime _runtime = Runtime.getRuntime();
    /**
     * Created when the class loads, so every static log and input method shares this one window,
     * even before doMain shows it.
     */
    private static AppWindow _appWindow = new AppWindow();

	/**
	 * Constructor
	 * 
	 */
	public DttvApp() {
	}
     
	/**
	 * Ejecuta la funci?n de main proporcionando los argumentos de la linea de
	 * comandos
	 * 
	 * @param args
	 *            Par?metros introducidos en la linea de comandos
	 */
	public void doMain(String[] args) {
		boolean ok = true;
		try {
			// Creaci?n del frame
			String icon = getIcon();
			if ( null != icon)
				_appWindow.setIcon(icon);
			_appWindow.setVisible(true);

			int appRet = execute();
			if (0 != appRet) {
				appRet += DttvApp.CUSTOM_APP_ERR_OFFSET;
				ok = false;
			}
		} catch (Exception e) {
			log("[ERROR]", e);
			ok = false;
		}
		try {
			// On success the window stays for 3 seconds. After an error or a non-zero result it
			// stays until the user closes it, so the log can be read.
			if (ok && !_appWindow.isClosed()) {
				Thread.sleep(3000);
			} else if ( !_appWindow.isClosed()){
				log("\n\n\nAPPLICATION FINISHED");
				_appWindow.waitClose();
			}
		} catch (InterruptedException e) {
		}

		_appWindow.close();
	}

	/**
	 * Devuelve el icono de la ventana
	 * @return Nombre del fichero con el icono
	 */
	protected abstract String getIcon();

	/**
	 * Ejecuta la aplicaci?n
	 * 
	 * @return El valor de retorno ser? 0 si no ha ocurrido ning?n error. En otro
	 *         caso se devuelve un c?digo de error
	 * @throws Exception
	 *             Si hay alg?n problema en la ejecuci?n
	 */
	protected abstract int execute() throws Exception;
	
	/**
	 * Devuelve el JFrame de la ventana de la aplicaci?n
	 * 
	 * @return JFrame de la ventana de la aplicaci?n
	 */
	protected static JFrame getAppWindowJFrame() {
		return	_appWindow.getJFrame();
	}
	
	/**
	 * A?ade un KeyListener para que lo utilice el usuario 
	 * @param l KeyListener de usuario
	 */
	public static void addKeyListener( KeyListener l) {
 		_appWindow.addKeyListener(l);
	}

	/**
	 * Comprueba si los permisos del DTTV est?n disponible
	 * 
	 * @return <b>true</b>: los permisos est?n activos
	 */
	public static boolean checkAppPermissions() throws GeneralSecurityException, IOException {
		// El certificado
		log("Read DTTV certificate ");
		KeyStore ks = readAppKeystore();
		// KeyStore.getCertificate returns null when the alias is not in the store.
		Certificate cert = ks.getCertificate(DTTV_CERT_ALIAS);
		log("[OK]\n");
		
		log("Check DTTV permissions ");
		return checkAppPermissions(cert, DTTV_JAR_URL, DTTV_PERMISIONS);
	}

	/**
	 * Comprueba si los permisos de una aplicaci?n est?n disponible
	 * 
	 * @param cert Certificado de la aplicaci?n
	 * @param jarUrl URL del jar con la p?gina principal de la aplicaci?n firmada con el certificado
	 * @param permissions Lista de permisos utilizados por la aplicaci?n
	 * @return <b>true</b>: los permisos est?n activos
	 * @throws GeneralSecurityException Si ocurre alg?n problema al comprobar los permisos
	 * @throws IOException Si falla la lectura o escritura
	 */
	public static boolean checkAppPermissions(Certificate cert, String jarUrl, Permission[] permissions) throws GeneralSecurityException, IOException {
		// Local policy
		final Policy policy = Policy.getPolicy();

		// The code-source
		Certificate[] certs = new Certificate[1];
		certs[0] = cert;
		// The domain has no permissions of its own (null), so implies() reflects only what the
		// installed Policy grants to code from this URL signed with cert.
		CodeSource cs = new CodeSource(new URL(jarUrl), certs);

		// The protection domain
		ProtectionDomain pd = new ProtectionDomain(cs, null);
		
		// Check permissions
		for (Permission app_permission : permissions) {
			// Stops at the first permission the policy does not grant.
			if (!policy.implies(pd, app_permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ejecuta un comando del sistema
	 * @param commandLine L?nea de comandos
	 * @return Proceso ejecutado
	 * @throws Exception Si falla la ejecuci?n
	 */
	public static Process runCmdAndContinue( String commandLine) throws Exception {
		// Ejecutamos el comando sin esperar a que acabe
		return _runtime.exec(commandLine);
	}
	
	/**
	 * Ejecuta un comando del sistema y espera al resultado
	 * @param commandLine L?nea de comandos
	 * @param strOut Sirve con un buffer con la salida est?ndar o null si la salida es directa por el log
	 * @return valor devuelto por el proceso ejecutado
	 * @throws Exception Si falla la ejecuci?n
	 */
	public static int runCmdAndWait(String commandLine, StringBuilder strOut) throws Exception {
		// Ejecutamos el comando y esperamos a que acabe
		Process proc = _runtime.exec(commandLine);
		// exec() above splits the command line on whitespace without honouring quotes. Standard
		// output and, on another thread, standard error are drained to end of stream before
		// waitFor(), so the child is not left blocked writing to either. Standard error is logged
		// only if the child wrote to it.
		InputStreamReader inpStdOut = new InputStreamReader(proc.getInputStream());
		InputStreamReader inpStdErr = new InputStreamReader(proc.getErrorStream());
		try {
			StringBuilder strErr = new StringBuilder();
			Thread errReader = new Thread(() -> {
				try {
					logStreamContents(inpStdErr, strErr);
				} catch (IOException e) {
				}
			});
			errReader.start();
			logStreamContents(inpStdOut, strOut);
			errReader.join();
			if (0 < strErr.length()) {
				DttvApp.log("\nERROR\n");
				DttvApp.log(strErr.toString());
			}
			return proc.waitFor();
		} finally {
			if ( null != inpStdOut)
				try {
					inpStdOut.close();
				} catch (IOException e) {
				}
			if ( null != inpStdErr)
				try {
					inpStdErr.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Pasa al buffer o al log el contenido del stream especificado
	 * @param inp Stream con la informaci?n
	 * @param s Si no es null sirve el contenido del stream, y si no, se escribe
	 *          el contenido del stream en el log de ventana
	 * @throws IOException
	 */
	public static void logStreamContents(InputStreamReader inp, StringBuilder s)
			throws IOException {
		// Escribimos todo el contenido del stream de salida por la consola
		char buff[] = new char[512];
		int n = 0;
		// Reads until end of stream. With process output, this returns only once the process
		// closes the stream.
		do {
			n = inp.read(buff);
			if (0 < n)
				if (null != s)
					s.append(buff, 0, n);
				else
					log(new String(buff, 0, n));
		} while (0 < n);
	}
	
	/**
	 * Leer un certificado de un fichero con el formato del almac?n de SUN
	 * @param url URL con el almac?n de certificados
	 * @param format Formato del almac?n de certificados
	 * @param provider Nombre del proveedor del almac?n o null
	 * @param pwd Contrase?a de acceso al almac?n de certificados
	 * @param alias Alias del certificado
	 * @return Certificado I509 leido
	 * @throws GeneralSecurityException si falla el almac?n de certificados
	 * @throws IOException si falla la lectura/escritura
	 */
	public static Certificate readCertificate(URL url, String format, String provider, char[] pwd, String alias) throws GeneralSecurityException, IOException {
		// Returns null if the alias is not in the store.
		return AppKeyStore.readKeystore(url, format, provider, pwd).getCertificate(alias);
	}

	/**
	 * Devuelve la contrase?a para el keystore de DTTV
	 * @return Contrase?a leida
	 */
	public static char[] readAppKeystorePwd() throws IOException {
		// Reading kestore's password
		try {
			// Relative file URL, so dttv.dat is looked up in the working directory.
			return AppKeyStore.readPassword(new URL("file:" + DTTV_PASSWORD_FILE));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Leer el almac?n de claves de la aplicaci?n
	 * @return Almac?n de claves leido
	 * @throws GeneralSecurityException si falla el almac?n de certificados
	 * @throws IOException si falla la lectura/escritura
	 */
	public static KeyStore readAppKeystore() throws GeneralSecurityException, IOException {
		URL pwdURL, urlKeyStore;
		// Reading kestore's password
		try {
			pwdURL = new URL("file:" + DTTV_PASSWORD_FILE);
			urlKeyStore= new URL("file:" + DTTV_KEYSTORE_FILE);
			// Both dttv.jks and dttv.dat are relative file URLs resolved against the working
			// directory. The store password is read from dttv.dat.
			return AppKeyStore.readKeystore(urlKeyStore, AppKeyStore.DEFAULT_FORMAT, null, pwdURL);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Obtiene el fichero del almac?n de certificados de los certificados
	 * confiables de usuario
	 * 
	 * @return Fichero con almac?n de certificados de los certificados confiables
	 *         de Java de usuario. Si no se puede determinar, se devuelve
	 *         <b>null</b>
	 */
	public static File getDefaultUserKeystorePath_TrustedCacerts() {
		File deploymentFile;
		String cacertsPath;
		Properties deploymentProps;
		
		// Buscar el directorio de usuario de Java por la variable de entorno
		String appDataDirs = System.getenv("APPDATA");
		// Without APPDATA no path can be derived, and null is returned.
		if ( null == appDataDirs) {
			log( "\nWARNING: environment variable APPDATA not found\n");
			return null;
		}
		
		// Si APPDATA apunta a la carpeta Roaming, se usa la carpeta LocalLow
		File f = new File(appDataDirs);
		// For example, "...\AppData\Roaming" becomes "...\AppData\LocalLow", where the deployment
		// files are looked up. Any other APPDATA value is used as is.
		if (f.getName().equalsIgnoreCase("Roaming"))
			f = new File(f.getParentFile(), "LocalLow");
		deploymentFile = new File(f, USER_DEPLOYMENT_FILE_SUBPATH);
		if ( !deploymentFile.isFile()) {
			cacertsPath = null;
			log( "\nUser's deployment file not found; using default values\n");
		} else {
			// Leer la ruta del almac?n de certificados desde el fichero deploymet.properties del usuario
			deploymentProps = new Properties();
			try (FileInputStream deploymentInp = new FileInputStream( deploymentFile)) {
				deploymentProps.load( deploymentInp);
				cacertsPath = deploymentProps.getProperty("deployment.user.security.trusted.cacerts");
			} catch (IOException e) {
				cacertsPath = null;
				log( "\nWARNING: Error reading user's deployment file not found; using default values\n");
			}
		}
		
		// Falls back to the default trusted.cacerts path under the same folder when the deployment
		// file is missing, unreadable or lacks the property.
		if ( null != cacertsPath)
			return new File(cacertsPath);
		// Si no se establecio el almac? de certificados del usuario, lo establecemos a su valor por defecto 
		return new File(f, DEFAULT_USER_KEYSTORE_SUBPATH);
	}
	
	/**
	 * Escribe en el log
	 * @param s Mensaje
	 */
	public static void log(String s) {
		// Appends without adding a newline, so callers supply their own line breaks.
		_appWindow.log(s);
	}

	/**
	 * Escribe en el log un texto y una excepci?n 
	 * 
	 * @param msg Texto
	 * @param e Excepci?n
	 */
	public static void log(String msg, Exception e) {
		_appWindow.log(msg, e);
	}
	
	/**
	 * Lee una linea de texto del usario y devuelve la cadena leida
	 * 
	 * @return Cadena leida
	 * @throws InterruptedException Si el thread esper?ndo el teclado es
	 *                              interrupido
	 */
	public static String readInput() throws InterruptedException {
		return _appWindow.readInput();
	}

	/**
	 * Espera a que el usuario pulse una tecla
	 * 
	 * @param keys Cadena con los caracteres que se esperan del usurio, o null si se aceptan todas las teclas
	 * @return tecla pulsada
	 */
	public static char waitKeys( String keys) throws InterruptedException {
		return _appWindow.waitKeys(keys);
	}
	
	/**
	 * Espera a que el usuario pulse la tecla 'ENTER'
	 */
	public static void waitEnterKey() throws InterruptedException {
		_appWindow.waitEnterKey();
	}
} // fin DTTVApp
