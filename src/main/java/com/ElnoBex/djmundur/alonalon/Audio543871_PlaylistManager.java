/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker and reports
 * each outcome through local broadcasts. A LOAD reads a stored playlist, rejects it if it is older
 * than the allowed age, and makes it the static shared playlist. An EXPAND rebuilds that shared
 * playlist from four string-array resources and can then save it, while a SAVE writes the shared
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so static helpers can query progress from elsewhere and error broadcasts can
 * carry the current status. A CANCEL intent is acted on in onStartCommand, which sets a flag and
 * cancels whatever store or builder the worker holds, so it can interrupt a job already running.
 */
package com.ElnoBex.djmundur.alonalon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling background operations in relation to playlists.
 */
public class Audio543871_PlaylistManager extends IntentService
{
	// Constants
	
	private final static String ACTION_PREFIX = "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager.";

	// Properties
	
    /**
     * Keep a reference to this in order to check state of it prior to destroying this service, in case there is a save in progress.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Keep a reference to this in order to check state of it prior to destroying this service, in case there is an expansion in progress.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Latest status of the PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised if the user wants to cancel, stop or halt what the PlaylistManager is doing.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate and used by every broadcast; the IntentService worker only handles
     * intents after onCreate, so it is set before any handler sends.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND store their result here,
     * and later EXPAND and SAVE intents read it.
     */
    private static Playlist sharedPlaylist;
    
    // Constructors
    
    public Audio543871_PlaylistManager()
    {
    	// The name is given to the IntentService worker thread.
    	super("Audio543871_PlaylistManager");
    }
    
    // Accessors / Mutators
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
    /**
     * Lets other classes in the package seed or replace the playlist that EXPAND and SAVE operate
     * on.
     */
    static void setSharedPlaylist( Playlist newPlaylist )
    {
    	sharedPlaylist = newPlaylist;
    }
    
    /**
     * Every broadcast action is built by appending a suffix such as broadcast.ERROR to this
     * prefix.
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    // Overrides

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }
    
    @Override
    public void onDestroy()
    {
    	// While the manager's status is SAVING the store is left alone, so a save started by
    	// savePlaylist is not marked cancelled on destroy; otherwise any load or save still
    	// running is flagged CANCELLED.
    	if( status != PlaylistStatus.SAVING )
    	{
        	if( playlistLoader != null )
        	{
        		if( playlistLoader.isLoading() || playlistLoader.isSaving() )
        			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        	}
    	}
    	
    	// A builder that is pending or still running is cancelled, so an expansion does not carry
    	// on after the service is gone.
    	if( playlistExpander != null )
    	{
    		if( playlistExpander.isPending() || playlistExpander.isRunning() )
    			playlistExpander.cancel();
    	}
    	
    	// The cancellation flags are set before super.onDestroy() shuts down the worker's looper.
    	super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND and
     * SAVE never overlap; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
        	final String action = intent.getAction();
        	
            if( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager.action.LOAD".equals( action ) )
            {
				// Start loading the playlist
            	
            	setStatus( PlaylistStatus.LOADING );
            	
                final String filename = intent.getStringExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME" );
                // Defaults to 86,400,000 ms, which is 24 hours, when the extra is missing; a value
                // of 0 or less turns the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                
                if( filename != null && !"".equals( filename ) )
                {
                    // Call the playlist loading function
                    
                    final Playlist playlist = loadPlaylist( filename, maxAgeMillis );

                    // The flag is set from onStartCommand on another thread, so it is checked
                    // after loadPlaylist returns and overrides whatever the load produced.
                    if( cancelled )
                    {
                    	setStatus( PlaylistStatus.CANCELLED_LOADING );
                    	broadcastError( filename, null );
                    }
                    else if( ( playlistLoader == null || !playlistLoader.isCancelled() ) && ( playlistExpander == null || !playlistExpander.isCancelled() ) )
					{
                		// Reached only when neither the store nor any builder left over from an
                		// earlier EXPAND on this instance reports cancelled.
                		if( playlist != null )
                		{
                			// Broadcast intent to show that the playlist was loaded OK

                			if( playlist != null )
                			{
                				final Intent broadCastIntent = new Intent();
                				
                				broadCastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                				broadCastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                				
	                			// The loaded playlist becomes the shared one before receivers hear
	                			// of it, so a receiver can fetch it through getSharedPlaylist
	                			// using the id it is sent.
	                			sharedPlaylist = playlist;
	                			
	                			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename );
	                			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
	                			
								localBroadcastManager.sendBroadcast( broadCastIntent );
                			}
                		}
                		else
                		{
                			// Broadcast intent to show that the playlist could not be loaded

            				final Intent broadCastIntent = new Intent();
            				
            				// This uses its own action rather than broadcast.ERROR, so receivers
            				// can tell a missing or stale file apart from a failure or a
            				// cancellation.
            				broadCastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
            				broadCastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            				
                			// Carries the reason left by loadPlaylist, such as NOT_FOUND, STALE or
                			// ERROR_LOADING.
                			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS", status.name() );
                			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename );

							localBroadcastManager.sendBroadcast( broadCastIntent );
                		}
                	}
                	else
                	{
                		// A store or builder marked cancelled, for example by a CANCEL that
                		// arrived during the load, is reported the same way as the cancelled flag.
                		setStatus( PlaylistStatus.CANCELLED_LOADING );
                    	broadcastError( filename, null );
                	}
                }
                else
                {
                	// broadcastError adds the filename only when it is not null, so a missing
                	// extra yields an ERROR broadcast carrying just the status.
                	setStatus( PlaylistStatus.ERROR_LOADING );
                	broadcastError( filename, null );
                }
            }
            else if( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager.action.EXPAND".equals( action ) )
            {
				// If we need to expand the playlist

            	setStatus( PlaylistStatus.EXPANDING );
            	
            	Playlist playlist = null;
            	// Read once into a local, so a concurrent setSharedPlaylist cannot change the base
            	// while the build runs.
            	final Playlist basePlaylist = sharedPlaylist;
            	
            	if( basePlaylist != null )
            	{
					// Expand the playlist

					final String playlistId = basePlaylist.id;
                // All four ids default to 0; each one must name a string-array resource, because
                // every one is passed to getStringArray below.
                final int playlistFilesResId = intent.getIntExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID", 0 );
                final int playlistTitlesResId = intent.getIntExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID", 0 );
                final int playlistDescriptionsResId = intent.getIntExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                final int playlistTrackTypesResId = intent.getIntExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                final String playlistFilename = intent.getStringExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME" );
                // A null filename passes this test and is rejected later by savePlaylist with
                // ERROR_SAVING; an empty filename turns saving off here.
                final boolean savePlaylist = ( !"".equals( playlistFilename ) && intent.getBooleanExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );

            	// A CANCEL received before this point stops the job before any resources are read,
            	// and the error reports the base playlist's id.
            	if( cancelled )
            	{
            		// If the expansion was cancelled
            		
                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                	broadcastError( null, basePlaylist.id );
                	return;
            	}
            	else if( basePlaylist != null )
            	{
	            	final Resources resources = getResources();
	            	
	            	if( resources != null )
	                {
	                	// A new builder is made for each expansion and kept in the field, so
	                	// onStartCommand and onDestroy can cancel it while addTracks or build
	                	// runs.
	                	playlistExpander = new Playlist.PlaylistBuilder( basePlaylist.id, basePlaylist.name );
	                	
	                	if( playlistExpander != null )
	                	{
							// Rebuild the playlist from the resource arrays
							
                      final String[] playlistFiles = resources.getStringArray( playlistFilesResId );
	                	final String[] playlistTitles = resources.getStringArray( playlistTitlesResId );
	                	final String[] playlistDescriptions = resources.getStringArray( playlistDescriptionsResId );
	                	final String[] playlistTrackTypes = resources.getStringArray( playlistTrackTypesResId );
	                	
		                		// Title, description, author and artwork carry over from the base
		                		// playlist; id and name were already given to the constructor.
		                		playlistExpander.title = basePlaylist.title;
		                		playlistExpander.description = basePlaylist.description;
		                		playlistExpander.author = basePlaylist.author;
		                		playlistExpander.artwork = basePlaylist.artwork;
		                		
		                		playlist = playlistExpander.addTracks( playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes ).build();
	                	}
	                }
            	}
            	
                // Checked before the result, so a build cancelled part way reports
                // CANCELLED_EXPANDING even if build() still returned a playlist.
                if( playlistExpander != null && playlistExpander.isCancelled() )
                {
                	 setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                 	broadcastError( null, playlistId );
                }
                else if( playlist != null )
                {
                	 setStatus( PlaylistStatus.EXPANDED );
                	 
                	 // AudioService is told first; only then is the shared playlist replaced and
                	 // PLAYLIST_EXPANDED sent, carrying just the id.
                	 AudioService.onPlaylistExpanded( playlist );

                		// Broadcast intent to show that the playlist was expanded OK
						
            			if( playlist != null )
            			{
            				final Intent broadCastIntent = new Intent();
            				
            				broadCastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
            				broadCastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            				
                   	sharedPlaylist = playlist;
                			
                			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                			
							localBroadcastManager.sendBroadcast( broadCastIntent );
            			}

  					// Saving runs after the expanded broadcast on the same worker thread, and
  					// savePlaylist then sets SAVING and then SAVED or ERROR_SAVING itself, so
  					// EXPANDED is the status only briefly.
  					if( savePlaylist )
							savePlaylist( playlist, playlistFilename );
                }
            	else
            	{
            		// A null playlist here means the resources were unavailable or build()
            		// returned null.
            		setStatus( PlaylistStatus.ERROR_EXPANDING );
            		broadcastError( null, playlistId );
            	}
            }
            else
            {
					// No shared playlist exists yet, for example when EXPAND arrives before any
					// successful LOAD, so there is nothing to expand and no id to report.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
            }
            }
            else if( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager.action.SAVE".equals( action ) )
            {
				// Start saving the playlist

					setStatus( PlaylistStatus.SAVING );
					// Saves whatever the shared playlist holds at this moment; a null playlist or
					// a null or empty filename ends in ERROR_SAVING inside savePlaylist.
					savePlaylist( sharedPlaylist, intent.getStringExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME" ) );
            }
            else if( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager.action.CANCEL".equals( action ) )
            {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    // Service event handling

    @Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while the worker is still busy with an earlier intent.
		if( intent != null )
		{
			final String action = intent.getAction();
			
			if( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// The flag is never reset in this class, so later LOAD intents, and EXPAND intents
				// that find a shared playlist, take their cancelled branch on this service
				// instance.
				cancelled = true;
				
				if( this.playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				
				if( playlistExpander != null )
					playlistExpander.cancel();
				
				// We don't need this service anymore
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand( intent, flags, startId );
	}

	// Helpers

    static PlaylistStatus readStatus( ContextWrapper context )
    {
    	// Falls back to UNKNOWN when the preferences hold no status.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	// Uses the same preferences file and key that setStatus writes, so any component with a
    	// context reads the latest committed status.
    	SharedPreferences settings = context.getSharedPreferences( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager", Context.MODE_PRIVATE );
    	
    	if( settings != null )
    	{
    		final String statusLabel = "STATUS";
    		
    		if( settings.contains( statusLabel ) )
    		{
            	final String playlistStatusUnknown = PlaylistStatus.UNKNOWN.name();
    			
            	final String playlistStatusString = settings.getString( statusLabel, playlistStatusUnknown );
            	
            	// The stored string must be the name of a PlaylistStatus constant, as setStatus
            	// writes it; valueOf accepts nothing else.
            	status = PlaylistStatus.valueOf( playlistStatusString );
    		}
    	}

    	return status;
    }

	/**
	 * True during LOADING and also during EXPANDING.
	 */
	static boolean isLoading( ContextWrapper context )
    {
    	final PlaylistStatus status = readStatus( context );

    	return( ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) );
    }
    
	static boolean isExpanding( ContextWrapper context )
    {
		return( readStatus( context ) == PlaylistStatus.EXPANDING );
    }

	static boolean isSaving( ContextWrapper context )
    {
		final PlaylistStatus status = readStatus( context );

		// True for SAVING and also for EXPANDING, so an expansion counts as saving even when
		// SAVE_AFTER_EXPANDING was not set.
		return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }
    
	/**
	 * Load a playlist from file.
	 * @param filename Filename to load playlist from.
	 * @param maxAgeMillis Max age in milliseconds that the file can be (set to 0 to ignore).
	 * @return Reconstructed playlist object, else null if it could not be built.
	 */
   private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
    	Playlist playlist = null;

    	// Stored in the field before loading, so onStartCommand and onDestroy can mark it
    	// cancelled while the load runs.
    	playlistLoader = new Playlist.PlaylistStore();
        
        if( playlistLoader != null )
        {
	        try
	    	{
	        	// The time is taken before the load, so the time the load itself takes is not
	        	// counted in the file's age.
	        	final long currentTimeMillis = System.currentTimeMillis();
	        	
	        	// load() may throw FileNotFoundException, which is caught ahead of IOException
	        	// because it is a subclass; a store cancelled without failing sets no status here,
	        	// leaving LOADING and a null result for the cancellation check in onHandleIntent.
	        	playlistLoader.load( this, filename );
	        	
				// Only continue if the store was neither cancelled nor failed
	        	
				if( !playlistLoader.isCancelled() && !playlistLoader.isFailed() )
				{
		        	final long fileAgeMillis = ( currentTimeMillis - playlistLoader.timestamp );
		        	
		        	// Example: with now at 1,000,000 and a store timestamp of 400,000 the age is
		        	// 600,000, within an 86,400,000 limit, so the playlist is FRESH; a timestamp
		        	// later than now gives a negative age, which counts as STALE unless the limit
		        	// is 0 or less.
		        	if( maxAgeMillis <= 0 || ( fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis ) )
		        	{
		    	        // AudioService is told of the loaded playlist here, before onHandleIntent
		    	        // makes it shared and broadcasts it.
		    	        playlist = playlistLoader.getPlaylist( this );
		    	        setStatus( PlaylistStatus.FRESH );
		   				AudioService.onPlaylistLoaded( playlist );
		        	}
		        	else
		        		setStatus( PlaylistStatus.STALE );
				}
				else if( playlistLoader.isFailed() )
					setStatus( PlaylistStatus.ERROR_LOADING );
	    	}
	        catch( FileNotFoundException e )
	        {
	        	// A separate NOT_FOUND status lets receivers of PLAYLIST_NOT_LOADED tell a missing
	        	// file from a read error.
	        	setStatus( PlaylistStatus.NOT_FOUND );
	    	}
	    	catch( IOException e )
	    	{
	    		e.printStackTrace();
	
	    		setStatus( PlaylistStatus.ERROR_LOADING );
	    	}
        }
    	
        return playlist;
    }
    
    /**
     * Save a playlist to file.
     * @param playlist Playlist object to save to file.
     * @param filename Filename to save to.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
    	// Checks come before any store is made: a null playlist, a null filename or an empty
    	// filename fails at once with ERROR_SAVING.
    	if( playlist == null || filename == null || "".equals( filename ) )
    	{
    		setStatus( PlaylistStatus.ERROR_SAVING );
    		broadcastError( filename, null );
    	}
    	else
    	{
	    	setStatus( PlaylistStatus.SAVING );
	    	// Replaces the store held in the field, so a CANCEL now targets this save, while
	    	// onDestroy leaves it alone because the status was set to SAVING just before.
	    	playlistLoader = new Playlist.PlaylistStore( playlist );
	    	
	    	if( playlistLoader == null )
	    		return;

	    	try
	    	{
	        	playlistLoader.save( this, filename );
	        	setStatus( PlaylistStatus.SAVED );
	        	
	        	final Intent broadCastIntent = new Intent();
				
				broadCastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
				broadCastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				
    			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename );
    			
				localBroadcastManager.sendBroadcast( broadCastIntent );
				// Reached only if save() returns without throwing; the return skips the error
				// report below.
				return;
	    	}
	    	catch( IOException e )
	    	{
	    		e.printStackTrace();
	    		// Fall through
	    	}

	    	// Reached only after an IOException from save().
	    	setStatus( PlaylistStatus.ERROR_SAVING );
	    	broadcastError( filename, null );
    	}
    }
    
    /**
     * Save status details to shared preferences, for later retrieval by external apps / services etc.
     * @param status New status of operation.
     */
    private void setStatus( PlaylistStatus status )
    {
    	// The field is set first because broadcastError reads it, so callers must call setStatus
    	// before broadcastError.
    	this.status = status;
       	SharedPreferences settings = getSharedPreferences( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager", Context.MODE_PRIVATE );
    	
    	if( settings != null )
    	{
    		SharedPreferences.Editor settingsEditor = settings.edit();
    		
    		if( settingsEditor != null )
    		{
    			final String statusLabel = "STATUS";
    			
    			settingsEditor.putString( statusLabel, status.name() );
    			// commit() writes synchronously on the calling worker thread, so readStatus sees
    			// the new value once setStatus returns.
    			settingsEditor.commit();
    		}
    	}
    }
    
    /**
     * Sends the single ERROR action for every failure and cancellation, with the current status
     * saying which; the filename and id are added only when they are not null.
     */
    private void broadcastError( String playlistFilename, String playlistId )
    {
       	final Intent broadCastIntent = new Intent();
    	
    	broadCastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
    	broadCastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    	
		broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS", status.name() );
		
		if( playlistFilename != null )
			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", playlistFilename );

		if( playlistId != null )
			broadCastIntent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", playlistId );

		localBroadcastManager.sendBroadcast( broadCastIntent );
    }
    
    static Intent createLoadIntent( Context context, String filename )
    {
        final Intent intent = new Intent( "com.ElnoBex.djmundur.alonalon.Audio543871.PlaylistManager.action.LOAD", null, context,  Audio543871_PlaylistManager.class );
        
        intent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename );
        // A max age of 0 makes loadPlaylist accept the file whatever its age, instead of the
        // 24-hour default used when the extra is absent.
        intent.putExtra( "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        
        return intent;
    }
}
