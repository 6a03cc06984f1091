/*
 * Logs a user in, keeps the resulting session in the local property store and serves the stored
 * identity back to callers. Both login paths prepare local storage through SQLiteAPI, obtain a
 * token, fetch user and subscriber info from RWAPI with it, and write the token, userid, username
 * and subscriber_id properties. The getters read those same four property keys. logout purges
 * local storage and then initializes it again. Each public method catches its failures and passes
 * them to ExceptionUtils.handle.
 */
package com.telrira.bibliotech;

import com.telrira.bibliotech.local.SQLiteAPI;
import com.telrira.bibliotech.local.model.BibliotechProperties;
import com.telrira.bibliotech.logging.LogFactory;
import com.telrira.bibliotech.remote.RWAPI;
import com.telrira.bibliotech.remote.RWException;
import com.telrira.bibliotech.remote.UserAndSubscriberInfo;
import com.telrira.bibliotech.util.AuthTokenUtil;
import com.telrira.bibliotech.util.ExceptionUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Element;

/**
 * LoginGateway
 *
 * Description: The RW end points associated with obtaining an auth token from
 *              the server via login to a user's telrira account.
 *
 */
public class
    LoginGateway
{

    /* ---------------------------------------------------------------------- */
    /* static attributes                                                      */
    /* ---------------------------------------------------------------------- */
    private static final Logger logger = LogFactory.getLogger("LoginGateway");
    
    /* ---------------------------------------------------------------------- */
    /* methods                                                                */
    /* ---------------------------------------------------------------------- */
    public static String
    loginUser ( 
                String pUsername , 
                String pPassword , 
                String pGroupCode )
                throws
                RWException
    {
        // Start log for time-related processes.
        long t1 = System.currentTimeMillis();

        // Initialize time-related variables.
        long initDBTime = 0;
        // Each stage duration starts at zero so the finally block can report all five even when an
        // early stage throws; for example, if RWAPI.login fails, only initDBTime holds a measured
        // value and the rest are logged as 0.
        long loginRequestTime = 0;
        long userAndSubscriberInfoTime = 0;
        long setPropertiesTime = 0;
        long logUserInfoTime = 0;

        // Stays null unless RWAPI.login returns, and this variable is what the method returns.
        String token = null;
        
        try
        {
            long start = System.currentTimeMillis();

            // Local storage is prepared before the remote calls and before any property is
            // written; its cost is reported as initDBTime.
            SQLiteAPI.initLocalStorage();
            
            initDBTime = System.currentTimeMillis() - start;
            // start is reset after every stage so that each duration covers only its own stage
            // rather than the time since the method began.
            start = System.currentTimeMillis();

            token = RWAPI.login( pUsername , pPassword , pGroupCode );

            loginRequestTime = System.currentTimeMillis() - start;
            start = System.currentTimeMillis();

            // The token just issued is used right away, with the same group code, to look up the
            // account's user and subscriber ids.
            UserAndSubscriberInfo usi = RWAPI.getUserAndSubscriberInfo( token , pGroupCode );

            userAndSubscriberInfoTime = System.currentTimeMillis() - start;
            start = System.currentTimeMillis();

            // These four keys are the ones read back by getUserToken, getUserId, getUserName and
            // getSubscriberId.
            BibliotechProperties.setPropertyValue( "token" , token );
            BibliotechProperties.setPropertyValue( "userid" , usi.getUserId() );
            BibliotechProperties.setPropertyValue( "username" , pUsername );
            BibliotechProperties.setPropertyValue( "subscriber_id" , usi.getSubscriberId() );

            setPropertiesTime = System.currentTimeMillis() - start;
            start = System.currentTimeMillis();

            // Runs after the writes, because logUserInfo reads username and subscriber_id back
            // from the properties.
            logUserInfo();
            
            logUserInfoTime = System.currentTimeMillis() - start;
        }
        catch( Throwable t )
        {
            // Throwable is caught, so Errors as well as exceptions are routed through the shared
            // handler.
            ExceptionUtils.handle( t );
        }
        finally
        {
            // Log total time used by the request.
            logger.log(Level.INFO, "finished",
                    LogFactory.createSynchronizeParams("login", t1, System.currentTimeMillis(), null));

            // Log performance times to file debug logging.
            String loginPerfTimes = "LoginPerfTimes" +
                    " - initDBTime: " + initDBTime +
                    ", loginRequestTime: " + loginRequestTime +
                    ", userAndSubscriberInfoTime: " + userAndSubscriberInfoTime +
                    ", setPropertiesTime: " + setPropertiesTime +
                    ", logUserInfoTime: " + logUserInfoTime;

            // Logged at FINE, so the per-stage breakdown shows only when the logger's level allows
            // FINE, whereas the total above is logged at INFO.
            logger.fine(loginPerfTimes);
        }

        return token;
    }
        
    public static String
    loginWithWNCAuth( String pWNCToken ) 
                      throws 
                      RWException
    {
        // The value decrypted and validated from the passed token serves directly as the session
        // token, so no username/password login happens on this path.
        String neverEndingSessionId = null;

        try
        {
            SQLiteAPI.initLocalStorage();

            neverEndingSessionId = AuthTokenUtil.decryptAndValidateWnCAuth( pWNCToken );

            Element login = RWAPI.getUserLogin( neverEndingSessionId );

            // Username and group code come from the server's login element rather than from the
            // caller.
            String username    = login.getChildText( "userLogin" );
            String groupCode   = login.getChildText( "groupCode" );

            //
            // Ok, we have a user specific Telrira token. Obtain account information and save it to the 
            // application database.
            //
            UserAndSubscriberInfo usi  = RWAPI.getUserAndSubscriberInfo( neverEndingSessionId , groupCode );

            // Same four keys as in loginUser, so the getters work the same way whichever login
            // path was used.
            BibliotechProperties.setPropertyValue( "token" , neverEndingSessionId );
            BibliotechProperties.setPropertyValue( "userid" , usi.getUserId() );
            BibliotechProperties.setPropertyValue( "username" , username );
            BibliotechProperties.setPropertyValue( "subscriber_id" , usi.getSubscriberId() );

            logUserInfo();
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return neverEndingSessionId;
    }

    public static String
    getUserId()
                throws
                RWException
    {
        // The user id is read from the stored property first and fetched from the server only when
        // that is empty and a token is stored; the fetched userID is then cached in the property,
        // so later calls avoid the remote lookup.
        String userId = null;

        try
        {
            userId = BibliotechProperties.getPropertyValue( "userid" );

            if( StringUtils.isEmpty( userId ) &&
                StringUtils.isNotEmpty( getUserToken() ) )
            {
                Element profile = RWAPI.getUserProfile( getUserToken() );

                userId = profile.getChildText( "userID" );

                BibliotechProperties.setPropertyValue( "userid" , userId );
            }

        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return userId;
    }

    public static String
    getUserNameById( String pUserId , String pSubscriberId )
                     throws 
                     RWException
    {
        // A remote lookup on every call; unlike getUserId, nothing is cached.
        String username = null;

        try
        {
            Element profile = RWAPI.getUserById( pUserId , pSubscriberId );

            username = profile.getChildText( "userLogin" );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return username;
    }

    public static String
    getUserName()
                 throws
                 RWException
    {
        String userName = null;

        try
        {
            userName = BibliotechProperties.getPropertyValue( "username" );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
       
        return userName;
    }

    public static String
    getSubscriberId()
                     throws
                     RWException
    {
        String subscriberId = null;

        try
        {
            subscriberId = BibliotechProperties.getPropertyValue( "subscriber_id" );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return subscriberId;
    }

    public static String
    getUser_SubscriberId()
                          throws
                          RWException
    {
        // Builds "<username>_<subscriber_id>", for example "alice_42"; an empty or unset username
        // returns null before subscriber_id is read.
        String userSubscriber = null;

        try
        {
            String username = BibliotechProperties.getPropertyValue( "username" );

            if( StringUtils.isEmpty( username ) )
            {
                return null;
            }

            userSubscriber = username + "_" + BibliotechProperties.getPropertyValue( "subscriber_id" );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return userSubscriber;
    }

    public static void
    logout()
            throws
            RWException
    {
        try
        {
            // Purge runs first and init second, so storage is set up again and usable once logout
            // returns.
            SQLiteAPI.purgeLocalStorage();
            SQLiteAPI.initLocalStorage();
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }

    public static String
    getUserToken()
                  throws
                  RWException
    {
        // Only Exception is caught here, so an Error propagates without passing through
        // ExceptionUtils.handle.
        String token = null;
        
        try
        {
            token = BibliotechProperties.getPropertyValue( "token" );
        }
        catch( Exception e )
        {
            ExceptionUtils.handle( e );
        }

        return token;
    }


    /**
     * logs user information to the user information log file.
     */	
    /*package*/ static void
    logUserInfo()
    {
        // Called after each login and from SystemGateway.setEnvInfo; a failing getter records
        // "error" for that value instead of aborting, so the log line is still written.
        Logger userInfoLogger = LogFactory.getLogger("UserInfo");
        String userName = null, subscriberId = null;
        try {
            userName = LoginGateway.getUserName();
        } catch (RWException e) {
            userName = "error";
        }
        try {
            subscriberId = LoginGateway.getSubscriberId();
        } catch (RWException e) {
            subscriberId = "error";
        }
        userInfoLogger.info("User: " + userName +
                ", SubscriberId: " + subscriberId);
    }
}
