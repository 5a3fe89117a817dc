package localexecution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.util.Arrays;

/**
 * Clase par leer un almac?n de las de Java (formato jks) opcionalmente protegido por contrase?a
 * 
 */
public class AppKeyStore {
	// Constantes
	/// Formato por defecto para el almac?n de certificados
	public static final String DEFAULT_FORMAT = "JKS";
	
	// Atributos
	private URL _fileURL;
	private File _file;
	private String _format;
	private char[] _pwd;
	private Provider _provider;
	private KeyStore _keystore;
	
	
	/**
	 * Constructor
	 *
	 */
	public AppKeyStore(File keystoreFile, char[] pwd) throws NullPointerException {
		set( keystoreFile, pwd);
		// set() has already rejected a null file or password. The format defaults to JKS, and no
		// provider is used until setProvider.
		_keystore = null;
		_format = DEFAULT_FORMAT;
		_provider = null;
	}

	/**
	 * Devuelve el fichero del alm?n
	 * 
	 * @return Fichero del almac?n
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * Establece el formato del keystore
	 * 
	 * @param format Formato del keystore
	 * @throws NullPointerException Si el formato proporcionado es null
	 */
	public void setFormat(String format) throws NullPointerException {
		if (null == format)
			throw new NullPointerException();
		_format = format;
	}
	
	/**
	 * Estblece el provider
	 * 
	 * @param provider Provider del keystore
	 * @see java.security.Provider
	 */
	public void setProvider( Provider provider) {
		_provider = provider;
	}

	/**
	 * Establece el fichero y la contrase?a del almac?n de certificados a utilizar
	 * 
	 * @param keystoreFile Fichero del almac?n de certificados
	 * @param pwd Contrase?a del almac?n de certificados
	 * @throws NullPointerException Si cualquiera de los par?metros es <b>null</b>
	 */
	public final void set( File keystoreFile, char[] pwd) {
		// Both checks run before either field changes, so a rejected call leaves the previous file
		// and password in place.
		if (null == keystoreFile || null == pwd)
			throw new NullPointerException();
		_file = keystoreFile;
		_pwd = pwd;
		try {
			// read() uses this URL, so it reads the file that store() writes. A relative file
			// "dttv.jks" gives "file:dttv.jks", which is resolved against the working directory.
			_fileURL = new URL("file:"+_file);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Devuelve el keystore
	 * 
	 * @return KeyStore leido
	 */
	public KeyStore getKeystore() {
		return _keystore;
	}

	/**
	 * Establece el keystore
	 * 
	 * @param keyStore Keystore
	 */
	public void setKeystore(KeyStore keyStore) {
		_keystore = keyStore;
	}

	/**
	 * Crea un nuevo almac?n de certificados vac?o
	 * 
	 * @see #set(File, char[])
	 * @see #setFormat(String)
	 * @see #setProvider(Provider)
	 * @throws KeyStoreException Si ocurre alg?n error
	 */
	public void create() throws KeyStoreException {
		// An explicit Provider takes precedence over lookup by format alone.
		if ( null != _provider)
			_keystore =  KeyStore.getInstance(_format, _provider);
		else
			_keystore =  KeyStore.getInstance(_format);
	}
	
	/**
	 * Lee el fichero con el almac?n de claves
	 * 
	 * @throws GeneralSecurityException Si falla el almac?n de certificados
	 * @throws IOException Si falla la lectura/escritura
	 */
	public void read() throws GeneralSecurityException, IOException {
		// The provider is passed by name, so it must be installed under that name. create() uses
		// the Provider object itself.
		_keystore = readKeystore( _fileURL, _format, (null != _provider ? _provider.getName(): null), _pwd);
	}
	
	/**
	 * Almacena el almac?n de certificados en el fichero establecido
	 * @see #set(File, char[])
	 * @throws IllegalStateException Si el almac?n de certifiados no ha sido establecido
	 * @throws IOException Si falla la escritura del fichero
	 * @throws GeneralSecurityException Si falla el almac?n de certificados
	 */
	public void store() throws IllegalStateException, IOException, GeneralSecurityException {
		if( null == _keystore )
			throw new IllegalStateException();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(_file);
			// The same password protects the written file, so a later read needs the same
			// characters.
			_keystore.store(fos, _pwd);
		} finally {
			if ( null != fos )
				try {
					// A failure on close is swallowed so it cannot replace an exception thrown by
					// store().
					fos.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Lee un almac?n de claves protegido por contrase?a
	 * 
	 * @param keystoreURL URL donde se encuentra el almac?n de claves
	 * @param format Formato del almac?n de claves
	 * @param provider Nombre del proveedor para leer del almac?n
	 * @param pwdURL URL donde se encuentra la contrase?a del almac?n de claves
	 * @return Almac?n de claves
	 * @throws GeneralSecurityException Si ocurre un error de permisos o si el
	 *                                  almac?n tiene un formato escrito.
	 * @throws IOException Si no se puede leer la contrase?a o el almac?n
	 */
	public static KeyStore readKeystore(URL keystoreURL, String format, String provider, URL pwdURL) throws GeneralSecurityException, IOException {
		return readKeystore(keystoreURL, format, provider, readPassword(pwdURL));
	}
	
	/**
	 * Lee un almac?n de claves protegido por contrase?a
	 * 
	 * @param keystoreURL URL donde se encuentra el almac?n de claves
	 * @param format Formato del almac?n de claves
	 * @param provider Nombre del proveedor para leer del almac?n
	 * @param pwd Contrase?a del almac?n de claves
	 * @return Almac?n de claves
	 * @throws GeneralSecurityException Si ocurre un error de permisos o si el
	 *                                  almac?n tiene un formato escrito
	 * @throws IOException Si no se puede leer el almac?n
	 */
	public static KeyStore readKeystore(URL keystoreURL, String format, String provider, char[] pwd) throws GeneralSecurityException, IOException {
		InputStream is = null;
		KeyStore keyStore = null;
		// The instance is obtained before the stream is opened, so an unknown format or provider
		// fails without opening the URL.
		if ( null != provider)
			keyStore = KeyStore.getInstance(format, provider);
		else
			keyStore = KeyStore.getInstance(format);
		
		is = keystoreURL.openStream();
		// The stream is closed even when load() fails on a wrong password or format.
		try {
			keyStore.load(is, pwd);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return keyStore;
	}
	
	/**
	 * Lee una contrase?a desde una URL
	 * 
	 * @param pwdURL URL con la contrase?a
	 * @return Contrase?a le?da
	 * @throws IOException Si falla la lectura de la contrase?a
	 */
	public static char[] readPassword( URL pwdURL) throws IOException {
		char[] pwd = null;
		InputStreamReader isr = new InputStreamReader(pwdURL.openStream());
		try {
			char[] buff = new char[128];
			int n = isr.read(buff);
			// At most 127 characters are accepted, because a full 128-character buffer is taken as
			// too long.
			if( buff.length <= n)
				throw new IOException("Password too long");
			// The characters are kept as read, with no trimming, so a trailing newline in the file
			// becomes part of the password. The reader uses the platform default charset.
			pwd =  Arrays.copyOf(buff, n);
		} finally {
			if ( null != isr )
				try {
					isr.close();
				} catch (IOException e) {
				}
		}
		return pwd;
	}
} // fin AppKeyStore
