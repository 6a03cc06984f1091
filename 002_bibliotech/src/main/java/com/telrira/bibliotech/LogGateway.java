package com.telrira.bibliotech;

import com.telrira.bibliotech.logging.LogFactory;

import java.util.logging.Level;

public class
    LogGateway
{

    /**
     * Logs a message at the given level to the logger of the given category.
     */
    public static void    log( 
        Level   pLevel , 
        String  pCategory , 
        String  pMessage )
    {
        // Takes the logger for the category on each call; the category name alone selects where
        // the message goes.
        LogFactory.getLogger( pCategory ).log( pLevel , pMessage ); 
    }

    /**
     * Returns the path of the log file.
     */
    public static String getLogFilePath()
    {
        return LogFactory.getLogFilePath();
    }

}
