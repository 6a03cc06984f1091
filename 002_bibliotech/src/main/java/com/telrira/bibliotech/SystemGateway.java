/*
 * Supplies application configuration and environment details to the rest of the program. The
 * configuration comes from one of four properties resources, chosen by the addin-mode and
 * test-mode system properties. getConfig loads it lazily into the shared static config, preferring
 * a file under the data path, and loads it again only when the resolved path changes.
 * configOverride pins a given resource until configOverrideReset. setEnvInfo stores OS and
 * word-processor values in static fields for the getters, logs them, and refreshes the open-source
 * licenses file in the data path.
 */
package com.telrira.bibliotech;

import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.remote.ProxyDetection;
import com.telrira.bibliotech.remote.RWException;
import com.telrira.bibliotech.remote.VersionUpdateChecker;
import com.telrira.bibliotech.util.BibliotechVersion;
import com.telrira.bibliotech.util.ExceptionUtils;
import com.evsalia.util.FileUtils;
import com.evsalia.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang.BooleanUtils;
import org.jdom2.Element;

public class
    SystemGateway
{

    /* ---------------------------------------------------------------------- */
    /* constants                                                              */
    /* ---------------------------------------------------------------------- */

	private static final int    MB                          = 1024*1024;

    /**
     * The only two modes getAddinMode returns; any other value of the addin-mode system property
     * falls back to WNC_ADDIN_MODE.
     */
    public  static final String FFW_ADDIN_MODE              = "ffw";
    public  static final String WNC_ADDIN_MODE              = "wnc";

    /**
     * getConfig picks one of these four names by addin mode and test flag, then resolves it
     * against the data path.
     */
    private static final String WNC_PROPERTIES_RESOURCE          = "wnc.properties";
    private static final String WNC_TEST_PROPERTIES_RESOURCE     = "wnc_test.properties";
    private static final String FFW_PROPERTIES_RESOURCE          = "ffw.properties";
    private static final String FFW_TEST_PROPERTIES_RESOURCE     = "ffw_test.properties";

    /**
     * Names of system properties that are read on each call, so changing them at run time changes
     * the mode and paths used.
     */
    private static String DATA_PATH_PROPERTY                     = "bibliotech.data.path";
    private static String ADDIN_MODE_PROPERTY                    = "bibliotech.addin.mode";
    private static final String BIBLIOTECH_TEST_MODE_PROPERTY    = "bibliotech.test.mode";


    /* ---------------------------------------------------------------------- */
    /* static attributes                                                      */
    /* ---------------------------------------------------------------------- */
    private static Properties config  = null;
    /**
     * The file path or resource name from which config was last loaded; createNewConfig compares
     * it with the newly resolved path to decide whether to load again.
     */
    private static String     lastConfigFilePath = null;
    /**
     * While true, getConfig keeps the current config even if the resolved config path changes;
     * only configOverrideReset clears it.
     */
    private static boolean    configOverrideEnabled = false;


    /**
     * Set only by setEnvInfo; the getters return null until it has run.
     */
    private static String     os ;
    private static String     osVersion ;
    private static String     osVersionFull ;
    private static String     wpVersion ;
    

    /* ---------------------------------------------------------------------- */
    /* methods                                                                */
    /* ---------------------------------------------------------------------- */
    /**
     * getBaseURL 
     *
     * Description: Returns the base URL without SSL.
     */
    public static String
    getBaseURL()
                throws
                RWException
    {
        return getBaseURL( false );                
    }

    /**
     * getBaseURL 
     *
     * Description: Returns the base URL, using https when SSL is requested
     *              and not disabled in the config, otherwise http.
     */
    public static String
    getBaseURL( boolean pUseSSL )
                throws
                RWException
    {
        String baseURL = getConfigProperty( "baseURL" );

        if( pUseSSL && 
            !BooleanUtils.toBoolean( getConfigProperty( "disableSSL" ) )) 
        {
            baseURL = "https://" + baseURL;
        }
        else
        {
            baseURL = "http://" + baseURL;
        }

        return baseURL;
    }

    public static String
    getGroupCode()
                  throws
                  RWException
    {        
        // Like the other config getters, this goes through getConfig, so the first call can
        // trigger loading the properties.
        return getConfigProperty( "groupCode" );
    }
    
    public static String
    getAccessKey()
                  throws
                  RWException
    {        
        return getConfigProperty( "accessKey" );
    }
    
    public static String
    getSecretKey()
                  throws
                  RWException
    {        
        return getConfigProperty( "secretKey" );
    }

    public static void
    setNativeLibraryPath( String pPath )
    {
        // The new entry is appended after the existing ones, so the directories already listed are
        // searched first.
        String javalib = System.getProperty( "java.library.path" );

        // Appends with the path list separator of this system: ";" on Windows, ":" elsewhere.
        javalib += File.pathSeparator + pPath;

        System.setProperty( "java.library.path" , javalib );
    }

    /**
     * getApplicationVersion 
     *
     * Description: Returns the build version.
     */
    public static String
    getApplicationVersion()
                           throws
                           RWException
    {
        String version = null;
       
        try
        {
            // Failures while reading the build version are passed to ExceptionUtils.handle.
            version = BibliotechVersion.getBuildVersion();
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return version;             
    }

    /**
     * configOverrideReset
     *
     * Description: Resets the configuration override so that it can be
     *              reloaded based on the original config options and
     *              system variables.
     */    
    public static void 
    configOverrideReset()
    {
        // Clearing config and the override flag makes the next getConfig resolve and load the
        // mode-based resource again.
        config                = null;
        configOverrideEnabled = false;

        // Logging is initialized again after the fields change, just as configOverride does after
        // loading.
        LogFactory.initLogging();
    }

    /**
     * configOverride
     * 
     * Description: Loads the configuration from the given resource and keeps
     *              it until the override is reset.
     */
    public static void
    configOverride( String pPropertiesResource )
    {
	    // The name is looked up as a class-path resource as given, without the data path; if it is
	    // missing the stream is null and load throws, which ends in the RuntimeException below.
	    InputStream stream = ClassLoader.getSystemResourceAsStream( pPropertiesResource );

	    config = new Properties();
	    
	    try( InputStream in = stream )
        {
	        config.load( in );
	    }
        catch( Exception e ) 
        {
	        // A failed load leaves config null rather than partly filled, and the override flag is
	        // left as it was.
	        config = null;
	        throw new RuntimeException( e );
	    }
	    
	    // Set only after a successful load, so a failed override does not pin anything.
	    configOverrideEnabled = true;

        LogFactory.initLogging();
    }

    public static String 
    getOS()
    {
        return os;        
    }

    public static String 
    getOSVersion()
    {
        return osVersion;
    }

    public static String 
    getOSVersionFull()
    {
        return osVersionFull;
    }

    public static String 
    getWPVersion()
    {
        return wpVersion;
    }

    public static String 
    getJavaVersion()
    {
        return System.getProperty("java.version");
    }

    /**
     * getJavaMaxMemory 
     *
     * Description: Returns the maximum JVM memory in megabytes.
     */
    public static long 
    getJavaMaxMemory()
    {
        // Integer division truncates, for example 2147483648 bytes / 1048576 = 2048 MB.
        return Runtime.getRuntime().maxMemory() / MB;
    }

    public static void
    setEnvInfo( String pOs             ,
                String pOsVersionBase  , 
                String pOsVersionFull  ,
                String pWpVersionBase  ,
                String pWpVersionFull  )
                throws
                RWException
    {
        // Environment setup runs as three independent try blocks: proxy detection and the license
        // copy only log their failures, while the middle block passes its failures to
        // ExceptionUtils.handle.
        try
        {
            ProxyDetection.detect();
        }
        catch( Throwable t )
        {
            ExceptionUtils.log( t );
        }

        try
        {
            // Only the base word-processor version is kept; the full OS and word-processor
            // versions go only into the environment log line below.
            os              = pOs;
            osVersion       = pOsVersionBase;
            osVersionFull   = pOsVersionFull;
            wpVersion       = pWpVersionBase;

            Logger envInfoLogger = LogFactory.getLogger("EnvironmentInfo");
            StringBuilder info = new StringBuilder()
                .append("OS: ").append( pOs ).append(" ").append( pOsVersionBase).append(" (").append( pOsVersionFull ).append("), ")
                .append("Word Processor: ").append( pWpVersionBase ).append(" (").append( pWpVersionFull ).append("), ")
                .append("WNC Version: ").append( BibliotechVersion.getBuildVersion() )
                .append(", Java Version: ").append( getJavaVersion() )
                .append(", Max Memory: ").append( getJavaMaxMemory() ).append("mb");
            envInfoLogger.info( info.toString() );

            // User info is logged next to the environment info, using whatever username and
            // subscriber_id are stored at this point.
            LoginGateway.logUserInfo();
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        try
        {
            copyOpenSourceLicensesFile();
        }
        catch( Throwable t )
        {
            ExceptionUtils.log( t );
        }
    }

    /**
     * suppressUpdateMessage 
     *
     * Description: Flags the version as not to be displayed.
     */
    public static void
    suppressUpdateMessage( String pVersion )
                           throws
                           RWException
    {
        try
        {
            // The stored value is the single version for which the update message is suppressed;
            // each call replaces the previous one.
            BibliotechProperties.setPropertyValue( "suppress_update_version" , pVersion );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }

    public static String
    versionUpdateCheck()
                        throws
                        RWException
    {
        String xml = null;

        try
        {
            Element versionUpdateCheck = VersionUpdateChecker.check();

            // The element returned by the version checker is handed to the caller as a
            // pretty-printed XML string.
            xml = XMLUtil.pretty( versionUpdateCheck , true );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return xml;
    }

    public static String
    getConfigProperty( String pPropertyName )
                       throws
                       RWException
    {        
        // Every config read goes through getConfig, so a change of addin mode or data path between
        // calls leads to a new load.
        return getConfig().getProperty( pPropertyName );
    }

    /**
     * getAddinMode
     *
     * Description:  Returns the addin mode being used by this instance of 
     *               bibliotech.
     */
    public static String
    getAddinMode()
    {
        // The comparison is case-sensitive: "ffw" is kept, while "FFW", an unknown value or an
        // unset property all give "wnc".
        String addinMode = System.getProperty( ADDIN_MODE_PROPERTY );

        if( !WNC_ADDIN_MODE.equals( addinMode ) &&
            !FFW_ADDIN_MODE.equals( addinMode ))
        {
            addinMode = WNC_ADDIN_MODE;
        }

        return addinMode;
    } 

    /**
     * getDataPath 
     *
     * Description: Returns the path where the application can access/manipulate
     *              application (external) assets at the system level.
     */  
    public static String
    getDataPath()
    {
        // Returns null when the data-path system property is not set.
        return System.getProperty( DATA_PATH_PROPERTY );
    }

    /**
     * buildDataFilePath
     * 
     * Description: Generates an appropriate path to a file on the system where
     *              the data path is used as the base location.
     */  
    public static String
    buildDataFilePath( String pFilePath )
    {
        // With data path "/data" or "/data/", "wnc.properties" becomes "/data/wnc.properties";
        // with no data path the name is returned unchanged.
        String dataFilePath = null;
        
        String dataPath = getDataPath();

        if( dataPath == null )
        {
            dataFilePath = pFilePath;
        }
        else
        {
            if( dataPath.endsWith( File.separator ))
            {
                dataFilePath = dataPath + pFilePath;
            }
            else
            {
                dataFilePath = dataPath + File.separator + pFilePath;
            }
        }

        return dataFilePath;
    }

    /* ---------------------------------------------------------------------- */
    /* private static methods                                                 */
    /* ---------------------------------------------------------------------- */

    /**
     * getConfig 
     *
     * Description: Returns our properties configuration for the current
     *              addin mode, loading it when required.
     */
    private static Properties
    getConfig()
               throws
               RWException
    {
        String propertiesResource = null;

        // BooleanUtils.toBoolean treats "true", "yes" and "on" as true in any case and an unset
        // property as false.
        boolean testMode = BooleanUtils.toBoolean( System.getProperty( BIBLIOTECH_TEST_MODE_PROPERTY ));

        if( getAddinMode().equals( WNC_ADDIN_MODE ))
        {
            if( testMode )
            {
                propertiesResource = WNC_TEST_PROPERTIES_RESOURCE;
            }
            else
            {
                propertiesResource = WNC_PROPERTIES_RESOURCE;
            }
        }
        else if( getAddinMode().equals( FFW_ADDIN_MODE ))
        {
            if( testMode )
            {
                propertiesResource = FFW_TEST_PROPERTIES_RESOURCE;
            }
            else
            {
                propertiesResource = FFW_PROPERTIES_RESOURCE;
            }
        }
        else
        {
            throw new RWException( "Invalid addin mode: " + getAddinMode());
        }

        // Contains a path separator whenever a data path is set, because buildDataFilePath inserts
        // one; only an unset data path leaves a bare resource name.
        String configFilePath = buildDataFilePath( propertiesResource );
	
        //
        // We read our properties from our file only once, unless the
        // resource file name changes; while a config override is active
        // the overriding configuration is kept.
        //
        if( createNewConfig( configFilePath ))
	    {
	        try
            {
	            // Both fields are cleared before loading starts, so a failed load leaves no stale
	            // configuration or path behind.
	            config = null;

                lastConfigFilePath = null;

                // A bare name (no data path) is read from the class path; otherwise a file under
                // the data path is used, seeded from the bundled resource if missing.
                InputStream stream = null;
            
                //
                // Ok, let's protect against config file value of a pathed resource 
                // where the path is absolute or relative.
                //
                if( configFilePath.indexOf( '/' ) < 0 &&
                    configFilePath.indexOf( '\\' ) < 0 )
                {
                    //
                    // No backslashes or forward slashes reported.  Read configuration 
                    // from within the jar.
                    //
                    stream = ClassLoader.getSystemResourceAsStream( configFilePath );
                    lastConfigFilePath = configFilePath;
                }
                else
                {
                    // A missing file has its parent directories created and is then seeded by
                    // copying the bundled resource of the same name.
                    File configFile = new File( configFilePath );
                    
                    if( !configFile.exists())
                    {
                        try
                        {
                            if( configFile.getParentFile() != null )
                            {
                                configFile.getParentFile().mkdirs();
                            }
                            FileUtils.copyResourceFile( propertiesResource , configFile );
                        }
                        catch( Exception e )
                        {
                            ExceptionUtils.log( e );
                            //
                            // OK then... we'll fall back to default resource access.
                            //
                        }
                    }

                    // Checked again because the copy above can fail; in that case the stream stays
                    // null and the fallback below applies.
                    if( configFile.exists())
                    {
                        stream = new FileInputStream( configFilePath );
                        lastConfigFilePath = configFilePath;
                    }
                }

                // Falls back to the bundled resource; lastConfigFilePath then holds the resource
                // name, which differs from a data-path configFilePath, so the next getConfig call
                // loads again.
                if( stream == null )
                {
                    stream = ClassLoader.getSystemResourceAsStream( propertiesResource );
                    lastConfigFilePath = propertiesResource;
                }

	            // The try-with-resources closes the stream whichever source it came from.
	            config = new Properties();
	            
	            try( InputStream in = stream )
	            {
	                config.load( in );
	            }
	        }
            catch( Throwable t )
            {                
                // Any failure, including a null stream, is wrapped with the attempted path before
                // being handled.
                RWException rwe = new RWException( "Unable to load properties from file: " + configFilePath , t );

                ExceptionUtils.handle( rwe );
            }
	    }
	    
	    return config;
	}

    /**
     * True when no config is loaded, or, without an active override, when
     * the config file path differs from the one last loaded.
     */
    private static boolean
    createNewConfig( String pConfigFilePath )
    {
        boolean newConfig = false;

        // && binds tighter than ||, so this reads config == null || (!override && (no last path ||
        // path changed)); with an override active and config loaded, a new path still gives false.
        if( config == null ||
            !configOverrideEnabled &&
            (lastConfigFilePath == null ||
             !pConfigFilePath.equals( lastConfigFilePath )))
        {
            newConfig = true;
        }

        return newConfig;
    }

    /**
     * copyOpenSourceLicensesFile 
     *
     * Description: Copies the licenses file into the data path when it is
     *              missing or the version is not current.
     */
    private static void 
    copyOpenSourceLicensesFile()
                                throws 
                                Exception
    {
        // The license file is copied when it is missing, or replaced when the installed version is
        // not current; an existing copy is deleted before the fresh copy is written.
        String fileName = "opensource-licenses.txt";
        
        File licenseFile = new File( buildDataFilePath( fileName ));
        
        if( !licenseFile.exists() || !BibliotechVersion.isCurrent() )
        {
            if( licenseFile.exists() )
            {
                licenseFile.delete();
            }
            
            FileUtils.copyResourceFile( fileName , licenseFile );
        }
    }

}
