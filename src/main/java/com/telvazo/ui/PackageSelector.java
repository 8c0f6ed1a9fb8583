/*
 * Category selection screen that lays out categories on one or two swipeable pages of genre
 * buttons and starts the game with the chosen category. Categories come from a preferences cache
 * of tokens joined by "~", unless the cache is stale or empty. In that case a background thread
 * queries a Parse table named after the app package, places rows by their "order" field, rewrites
 * the cache and builds the pages on the UI thread. Loading runs on resume only until pages exist,
 * and onPause cancels any fetch in progress. With a challenge extra, a selection also closes this
 * screen.
 */
package com.telvazo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvazo.App;
import com.telvazo.Logger;
import com.telvazo.R;
import com.telvazo.data.Category;
import com.telvazo.ui.views.flowgallery.FlowGallery;
import com.telvazo.ui.views.flowgallery.FlowIndicator;
import com.telvazo.utils.CancelableThread;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PackageSelector extends BaseActivity
{

	/**
	 * Long extra passed to the game as the challenge friend id. When it is absent the value is -1.
	 */
	public static final String EXTRA_CHALLENGE = "challenge";

	private static final String PREF_UNLOCKED_PACKS = "unlocked_packs";
	/**
	 * The fetch in progress, if any; onPause cancels it and clears this reference.
	 */
	private LoadCategoriesThread mLoadCategoriesThread;
	/**
	 * Adapter over the built pages. While it is null or empty, onResume loads categories.
	 */
	private GenresGalleryAdapter mAdapter;
	
	private Handler mHandler;

	public class GenrePackage
	{
		public String mName;
		public String mDataResName;
		public boolean mIsBouns;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.package_selector );

		mHandler = new Handler();
		
		// Hidden until onLoadCategoriesDone knows whether a second page exists.
		findViewById( R.id.page_indicator ).setVisibility( View.INVISIBLE );
		
		// Show side indicators on wide screens
		WindowManager wm = getWindow().getWindowManager();
		Display display = wm.getDefaultDisplay();
		int w = display.getWidth();
		// Side indicators are shown only on displays wider than 480 pixels; otherwise they keep
		// the layout's visibility.
		if ( w > 480 ) {
		    findViewById( R.id.indicator_left ).setVisibility( View.VISIBLE );
		    findViewById( R.id.indicator_right ).setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Pages are built once and reused when the screen returns, so categories are loaded again
		// only while no adapter or page exists.
		if ( mAdapter == null || mAdapter.isEmpty() ) {
			loadCategories();			
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Cancelling makes the fetch skip caching and page building after its query returns,
		// because run checks isCancelled.
		if ( mLoadCategoriesThread != null ) {
			mLoadCategoriesThread.cancel();
			mLoadCategoriesThread = null;
		}
	}

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean handled = false;
        // Back finishes this screen with a fade. Every other key returns false, so default
        // handling still applies.
        if ( KeyEvent.KEYCODE_BACK == keyCode ) {
            finish();
            overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
            handled = true;
        }
        return handled;
    }

	private void loadCategories()
	{
		App app = App.getInstance( this );
		long lastUpdate = app.getPrefLong( App.PREF_CATEGORIES_LAST_UPDATE );
		// The cached categories are fetched again once they are older than 30 days.
		if ( System.currentTimeMillis() - lastUpdate > Category.UPDATE_TIME_INTERVAL ) {
			mLoadCategoriesThread = new LoadCategoriesThread();
			mLoadCategoriesThread.start();
		}
		else {
			// Within the interval, an empty cache still forces a fetch. Otherwise the cached
			// string is parsed synchronously on the UI thread.
			String cacheCategories = app.getPrefString( App.PREF_CATEGORIES );
			if ( TextUtils.isEmpty( cacheCategories ) ) {
				mLoadCategoriesThread = new LoadCategoriesThread();
				mLoadCategoriesThread.start();
			}
			else {
				loadCachedCategories( cacheCategories );
			}
		}
	}

    /**
     * Splits the cache on "~" and builds one Category per token. A token that fails to parse is
     * logged and skipped, so three tokens with one bad token give two categories. Pages are built
     * even from an empty list, and the result tells the cancel handler whether any category was
     * recovered.
     */
    private boolean loadCachedCategories( String cacheCategories )
    {
        ArrayList<Category> categories = new ArrayList<Category>();

        String[] tokens = cacheCategories.split( "~" );
        for ( int i = 0; i < tokens.length; i++ ) {
            try
            {
                Category cat = new Category( tokens[i] );
                categories.add( cat );
            }
            catch ( Exception e )
            {
                Logger.l( e );
            }
        }
        onLoadCategoriesDone( categories );

        return !categories.isEmpty();
    }

	/**
	 * Builds the first page, plus a second only when the categories exceed one page, so at most
	 * two pages are built. With 9 slots and 14 categories, page one holds indexes 0 to 8 and page
	 * two holds 9 to 13, with its last four buttons hidden.
	 */
	private void onLoadCategoriesDone( ArrayList<Category> categories )
	{
	    try
	    {
			ArrayList<View> pages = new ArrayList<View>();
			
			LayoutInflater infalter = LayoutInflater.from( this );

			// First page
			View page1 = infalter.inflate( R.layout.package_selector_page, null);
			// The slot count is read from the inflated layout, which holds either 6 or 9 buttons.
			int itemsPerPage = getNumOfItemsInPage( page1 );
			initPackagesPage( page1, categories, 0, itemsPerPage );
			pages.add( page1 );

			// Second page - if need be
			if ( categories.size() > itemsPerPage ) {
				View page2 = infalter.inflate( R.layout.package_selector_page, null);
				initPackagesPage( page2, categories, itemsPerPage, itemsPerPage );
				pages.add( page2 );
			}
			
			FlowGallery gallery = (FlowGallery)findViewById( R.id.buttons );
			mAdapter = new GenresGalleryAdapter( pages );
			gallery.setAdapter( mAdapter );
			// On each switch, page 0 gives the center indicator the first background and any other
			// page gives it the second.
			gallery.setFlowIndicator( new FlowIndicator()
			{
				
				@Override
				public void setViewFlow( FlowGallery view )
				{
				}
				
				@Override
				public void onSwitched( View view, int position )
				{
					View indicator = findViewById( R.id.page_indicator_center );
					if ( position == 0 ) {
						indicator.setBackgroundResource( R.drawable.page_indicator_bg_1 );
					}
					else {
						indicator.setBackgroundResource( R.drawable.page_indicator_bg_2 );
					}
				}
				
				@Override
				public void onScrolled( int h, int v, int oldh, int oldv )
				{
				}
				
			} );

			// The page indicator is shown only when a second page was built.
			if ( pages.size() < 2 ) {
			    // Only 1 page
			    findViewById( R.id.page_indicator ).setVisibility( View.INVISIBLE );
			}
			else {
			    // More than 1 page
			    findViewById( R.id.page_indicator ).setVisibility( View.VISIBLE );
			}
	    }
	    catch ( Exception e )
	    {
	        Logger.l( e );
	    }
	}
	
	/**
	 * Finds buttons by resource name, "button_1" up to "button_" plus itemsPerPage, and hides them
	 * all. It then tags, labels and shows up to itemsPerPage categories starting at startIndex. If
	 * startIndex is at or past the end of the list, the loop bound is zero or negative and no
	 * button is filled.
	 */
	private void initPackagesPage( View page, ArrayList<Category> packages, int startIndex, int itemsPerPage )
	{
	    // Collect the page's buttons
	    View[] genreButtons = new View[ itemsPerPage ];
		for ( int i = 0; i < genreButtons.length; i++ ) {
			int id = getResources().getIdentifier( "button_" + ( i + 1 ), "id", getPackageName() );
			genreButtons[i] = page.findViewById( id );

			// Set button look
			App.setButtonStates( genreButtons[i], R.drawable.genre_button, R.drawable.genre_button_pressed );

			// Hidden until a category is assigned
			genreButtons[i].setVisibility( View.INVISIBLE );
		}

		for ( int i = 0; i < Math.min( packages.size() - startIndex, genreButtons.length ); i++ ) {
			Category category = packages.get( startIndex + i );
			genreButtons[i].setTag( category );
			genreButtons[i].setVisibility( View.VISIBLE );
			
            // New 'update' tag
            if ( System.currentTimeMillis() - getApp().getInstallTime() < 24*60*60*1000  ) {
                if ( i >= 0 && i <= 1 ) {
                    View updateTagLabel = genreButtons[i].findViewById( R.id.update_tag );
                    updateTagLabel.setVisibility( View.VISIBLE );
                }
            }

		    // Label
			TextView title = (TextView)genreButtons[i].findViewById( R.id.text );
			title.setText( category.getFriendlyName() );
			
			genreButtons[i].setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v )
				{
				    // Read from the intent at click time; -1 means there is no challenge.
				    long chalengeId = getIntent().getLongExtra( EXTRA_CHALLENGE, -1 );
					Category c = (Category)v.getTag();
					
					// The page name is built from the Category's toString.
					trackPage( "package-select-" + c );
					
					Intent intent = new Intent( PackageSelector.this, Game.class );
					intent.putExtra( Game.EXTRA_CATEGORY, c );
					intent.putExtra( Game.EXTRA_CHALLENGE_FRIEND_ID, chalengeId );
					startActivity( intent );
					// In challenge mode this screen finishes, so backing out of the game skips it;
					// otherwise it stays below the game.
					if ( -1 != chalengeId ) {
					    finish();
					}
                    overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
				}
			});
		}
	}
	
	/**
	 * Checks for button_9 in the page: 9 slots when it is found, otherwise 6.
	 */
	private int getNumOfItemsInPage( View page )
	{
	    View item9 = page.findViewById( R.id.button_9 );
	    return item9 == null ? 6 : 9;
	}

	/**
	 * Returns the prebuilt page views directly and ignores convertView, so each position always
	 * yields the same view instance.
	 */
	private class GenresGalleryAdapter extends BaseAdapter
	{

		private ArrayList<View> mPages;
		
		public GenresGalleryAdapter( ArrayList<View> pages )
		{
			mPages = pages;
		}
		
		@Override
		public int getCount()
		{
			return mPages.size();
		}

		@Override
		public Object getItem( int position )
		{
			return mPages.get( position );
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			return mPages.get( position );
		}

		
	}
	
	/**
	 * The constructor shows the loading dialog on the thread that creates it, and run performs the
	 * Parse query off that thread. The categories are collected in mCategories and handed to the
	 * UI thread.
	 */
	private class LoadCategoriesThread extends CancelableThread
	{

		private ArrayList<Category> mCategories;
		private Dialog mDialog;
		
		public LoadCategoriesThread()
		{
			mCategories = new ArrayList<Category>();
			mDialog = App.showLoadingProgress( PackageSelector.this, R.string.loading );
			
			// On cancel fall back to cached categories, or go back
			mDialog.setCancelable( true );
			// If the cache is empty or none of its tokens parse, the screen finishes.
			mDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancel();
                    App app = App.getInstance( getApplicationContext() );
                    boolean loadCachedCategories = false;
                    String cacheCategories = app.getPrefString( App.PREF_CATEGORIES );
                    if ( !TextUtils.isEmpty( cacheCategories ) ) {
                        loadCachedCategories = loadCachedCategories( cacheCategories );
                    }
                    if ( !loadCachedCategories ) {
                        finish();
                    }
                }

            } );
		}
		
		@Override
		public void run()
		{
			// The Parse class name is the package name with dots replaced by underscores.
			String table = getPackageName().replace( ".", "_" );
			ParseQuery query = new ParseQuery( table );
			try
            {
	            List<ParseObject> items = query.find();
	            
	            Category[] cats = new Category[ items.size() ];
	            ListIterator<ParseObject> iter = items.listIterator();
	            while( iter.hasNext() ) {
	            	ParseObject obj = iter.next();
	            	String id = obj.getObjectId();
	            	String name = obj.getString( "name" );
	            	String friendlyName = obj.getString( "friendlyName" );
	            	int count = obj.getInt( "songCount" );
	            	int order = obj.getInt( "order" ) - 1; // Base 0
	            	Category c = new Category( id, name, friendlyName, count );
	            	c.setLastUpdate( obj.getUpdatedAt().getTime() );
	            	c.setCreateTime( obj.getCreatedAt().getTime() );
	            	// Each row goes into the slot its order gives, which sorts rows by order. Rows
	            	// with an order outside 1 to the row count are dropped, and duplicate orders
	            	// keep the last row seen. For example, three rows with orders 2, 1 and 5 fill
	            	// slots 1 and 0 and drop the third.
	            	if ( order >= 0 && order < cats.length ) {
	            		cats[order] = c;
	            	}
	            }
	            
	            // Compaction keeps the slot order and skips empty slots left by dropped or
	            // duplicate orders.
	            for ( int i = 0; i < cats.length; i++ ) {
	            	if ( cats[i] != null ) {
	            		mCategories.add( cats[i] );
	            	}
	            }
            }
            catch ( ParseException e )
            {
            	Logger.l( e );
            	// A failed query is taken as a cancel, which falls back to the cached categories
            	// and leaves them as they are.
            	cancel();
            	mDialog.cancel();
            }
			
			// Check if was canceled
			if ( !isCancelled() ) {
			    // Caching even an empty result stores "" with a fresh timestamp. The empty check in
			    // loadCategories then fetches again next time.
			    cacheCategories( mCategories );
			    runOnUiThread( new Runnable()
				{
					
					@Override
					public void run()
					{
						onLoadCategoriesDone( mCategories );
					}
					
				} );
			}
			
			// Dismiss loading progress
			mDialog.dismiss();
		}

		/**
		 * Joins each Category's toString with "~", the separator loadCachedCategories splits on,
		 * and stores the result with the current time. Two categories give first~second, and an
		 * empty list gives an empty string.
		 */
		private void cacheCategories( ArrayList<Category> categories )
		{
			StringBuilder sb = new StringBuilder();
			
			for ( int i = 0; i < categories.size(); i++ ) {
				Category c = categories.get( i );
				sb.append( c.toString() );
				if ( i < categories.size() - 1 ) {
					sb.append( "~" );
				}
			}
			
			App app = App.getInstance( getApplicationContext() );
			app.setPrefLong( App.PREF_CATEGORIES_LAST_UPDATE, System.currentTimeMillis() );
			app.setPrefString( App.PREF_CATEGORIES, sb.toString() );
		}
		
	}
	
}
