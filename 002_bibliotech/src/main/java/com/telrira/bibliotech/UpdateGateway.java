package com.telrira.bibliotech;

import com.telrira.bibliotech.local.model.FolderDTO;
import com.telrira.bibliotech.remote.RWException;
import com.telrira.bibliotech.remote.TelriraFolders;
import com.telrira.bibliotech.remote.TelriraReferences;
import com.telrira.bibliotech.util.ExceptionUtils;

import org.apache.commons.lang.StringUtils;

public class
    UpdateGateway
{

    /* ---------------------------------------------------------------------- */
    /* static attributes                                                      */
    /* ---------------------------------------------------------------------- */
    public static final String DOCUMENT_DIR = "Documents";

    /* ---------------------------------------------------------------------- */
    /* methods                                                                */
    /* ---------------------------------------------------------------------- */
    public static void
    uploadWordReferences( String pToken , String pReferenceXML ) 
                          throws
                          RWException
    {
        try
        {
            TelriraReferences.uploadWordReferences( pToken , pReferenceXML );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }

    public static void
    uploadWordReferences( String pToken , String pReferenceXML, String[] pFolderNames ) 
                          throws
                          RWException
    {
        try
        {
            TelriraReferences.uploadWordReferences( pToken , pReferenceXML, pFolderNames);
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }

    public static void
    uploadReferences( String pToken , 
                      String pReferenceXML , 
                      int    pImportFilter )
                      throws
                      RWException
    {
        try
        {
            TelriraReferences.uploadReferences( pToken , pReferenceXML , pImportFilter );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }
    
    public static void
    uploadReferences( String pToken , 
                      String pReferenceXML , 
                      int    pImportFilter,
                      String[] pFolderNames)
                      throws
                      RWException
    {
        try
        {
            TelriraReferences.uploadReferences( pToken , pReferenceXML , pImportFilter, pFolderNames );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }

    /**
     * updateDocumentFolder 
     *
     * Description: Synchronize the folder and refs between the doc and folder
     *              on the server.
     */
    public static String
    updateDocumentFolder( String pToken        , 
                          String pDocumentName , 
                          String pGeneratedFolderName , 
                          String[] pReferenceIds )
                          throws
                          RWException
    {
        // A null or empty document name returns null before any remote call is made.
        if( StringUtils.isEmpty( pDocumentName ))
        {
            return null;
        }

        // Collapses "///" in the name to "/", since "///" is what joins the root and the document
        // name in folder paths; for example "a///b" becomes "a/b".
        pDocumentName = pDocumentName.replaceAll( "///" , "/" );

        // Returned unchanged when the folder already exists and the document was not renamed.
        String newGeneratedFolderName = pGeneratedFolderName;

        try
        {            
            // Folders for this token are synced before the local folder-name list is consulted
            // below.
            LocalStorageGateway.syncFolders( pToken );

            //
            // Now, check to see if there is an existing folder for the 
            // document already, and if there is not; create a uniquely
            // named one.
            //

            boolean folderExists = FolderDTO.getFolderNames().contains( pGeneratedFolderName );

            if( !folderExists )
            {                
                // The Documents root must exist before a document folder is created inside it.
                if( !TelriraFolders.folderExists( pToken , DOCUMENT_DIR ))
                {
                    TelriraFolders.createFolder( pToken , DOCUMENT_DIR );
                }

                newGeneratedFolderName = createUniqueFolderPathForDocument( pToken , pDocumentName );

                TelriraFolders.createFolder( pToken , newGeneratedFolderName );            
            }
            else if( TelriraFolders.documentWasRenamed( pDocumentName , pGeneratedFolderName ))
            {
                // An existing folder whose document was renamed gets a new unique name, and that
                // name is the one returned.
                newGeneratedFolderName = renameDocumentFolder( pToken , pDocumentName , pGeneratedFolderName );
            }
        
            // Runs on every successful path, so the folder's references end up replaced by the
            // given ids.
            TelriraFolders.clearAndAddReferencesToFolder( pToken , newGeneratedFolderName , pReferenceIds );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return newGeneratedFolderName;
    }

    public static String
    createDocumentFolder( String pToken , String pDocumentName ) 
                          throws
                          RWException
    {
        // Creates the folder without any references.
        return createDocumentFolder( pToken , pDocumentName , null );
    }

    public static String
    createDocumentFolder( String pToken , String pDocumentName , String[] pReferenceIds) 
                          throws
                          RWException
    {
        String folder = null;

        try
        {
            if( !TelriraFolders.folderExists( pToken , DOCUMENT_DIR ))
            {
                TelriraFolders.createFolder( pToken , DOCUMENT_DIR );
            }

            // The root is ensured first, then a free name is chosen and the folder is created with
            // its references in one call.
            folder = createUniqueFolderPathForDocument( pToken , pDocumentName );
   
            TelriraFolders.createFolderWithReferences( pToken , folder , pReferenceIds );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
       
        return folder;
    }

    /**
     * renameDocumentFolder 
     *
     * Description: Renames a document based folder to a unique folder name
     *              derived from the document name.
     */
    public static String
    renameDocumentFolder( String pToken        , 
                          String pDocumentName , 
                          String pOldFolder )  
                          throws
                          RWException
    {
        String newFolder = null;

        try
        {
            // The new name is chosen before renaming, so it is unique among the existing folders;
            // if "Documents///Report" exists, a document named "Report" gets
            // "Documents///Report(1)".
            newFolder = createUniqueFolderPathForDocument( pToken , pDocumentName );
        
        
            TelriraFolders.renameFolder( pToken , pOldFolder , newFolder );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }

        return newFolder;
    }
    
    public static void
    deleteFolder( String pToken , String pFolder )
                  throws
                  RWException
    {        
        try
        {
            TelriraFolders.deleteFolder( pToken , pFolder );
        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }

    public static void
    addReferencesToFolder( String pToken , String pFolder , String[] pReferenceIds )
                           throws
                           RWException
    {
        try
        {
            // A missing folder is created with the ids already in it; otherwise the ids are added
            // to the existing folder.
            if( !TelriraFolders.folderExists( pToken , pFolder ))
            {
                TelriraFolders.createFolderWithReferences( pToken , pFolder , pReferenceIds );
            }
            else
            {
                TelriraFolders.addReferencesToFolder( pToken , pFolder , pReferenceIds );
            }

        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }

    public static void
    removeReferencesFromFolder( String pToken , String pFolder , String[] pReferenceIds )
                                             throws
                                             RWException
    {
        try
        {
            // A missing folder is created empty and the ids are not used; otherwise the ids are
            // removed from the existing folder.
            if( !TelriraFolders.folderExists( pToken , pFolder ))
            {
                TelriraFolders.createFolder( pToken , pFolder );
            }
            else
            {
                TelriraFolders.removeReferencesFromFolder( pToken , pFolder , pReferenceIds );
            }

        }
        catch( Throwable t )
        {
            ExceptionUtils.handle( t );
        }
    }
    /* ---------------------------------------------------------------------- */
    /* private methods                                                        */
    /* ---------------------------------------------------------------------- */

    private static String
    createUniqueFolderPathForDocument( String pToken        , 
                                       String pDocumentName )
                                       throws
                                       Exception
    {
        // Document folder paths join the root and the document name with "///", matching the
        // separator collapsed in updateDocumentFolder.
        String folder = DOCUMENT_DIR + "///" + pDocumentName;

        return createUniqueFolderPath( pToken , folder );
    }

    // Appends "(n)" to the folder name until no such folder exists.
    private static String
    createUniqueFolderPath( String pToken        , 
                            String pFolderRoot )
                            throws
                            Exception
    {                
        // The suffix is applied to the original root each time rather than accumulated: if "X" and
        // "X(1)" exist, the loop returns "X(2)", making one server existence check per candidate.
        int    count        = 1;
        String uniqueFolder = pFolderRoot;
        
        while( TelriraFolders.folderExists( pToken , uniqueFolder ))
        {
            uniqueFolder = pFolderRoot + "(" + count + ")";
            count++;
        }
        
        return uniqueFolder;
    }

}
