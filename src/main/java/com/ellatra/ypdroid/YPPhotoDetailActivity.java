/*
 * Shows one photo with its title, description, counters, owner, a paged comment list and a
 * scrolling strip of the owner's other photos, and lets the viewer favorite it, comment on it or
 * open related screens. onCreate makes the photo panel the comment list's header and wires the
 * load-more-comments footer. onStart reads the user and photo id from the intent extras, wires the
 * other listeners and calls getPhotoDetail. Every network call runs on a new thread that writes
 * its results into shared fields (currentPhoto, owner, commentList, squarePhotos, the page
 * counters and exception). That thread then posts one empty message to a Handler on the main
 * looper, whose handleMessage reads those fields and updates the views.
 */
package com.ellatra.ypdroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellatra.ypdroid.adapter.CommentsAdapter;
import com.ellatra.ypdroid.adapter.SquarePhotoListAdapter;
import com.ellatra.ypdroid.utils.ImageLoader;
import com.ellatra.ypdroid.utils.Utility;
import com.ellatra.ypdroid.utils.YPGallery;
import com.ellatra.yupooj.CommentAction;
import com.ellatra.yupooj.FavoriteAction;
import com.ellatra.yupooj.PeopleAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Comment;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.Statistics;
import com.ellatra.yupooj.model.User;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class YPPhotoDetailActivity extends Activity {
	/**
	 * Read from the btn_vibrate extra; every tap handler passes it with vibrator to
	 * Utility.btnVibrate.
	 */
	private boolean isVibrate;
	private Vibrator vibrator;
	private User currentUser;
	/**
	 * Set from the from extra; only the value main changes what the back key does.
	 */
	private String from;
	//current squarePhotos;
	private ArrayList<Photo> squarePhotos;
	/**
	 * Paging for the owner's photo strip: squarePage is the last page fetched, and
	 * squareTotalPages starts at 100, so squarePage<squareTotalPages holds until a fetch replaces
	 * it with the count from PeopleAction.getPages.
	 */
	private int squarePage = 1;
	private int squarePerPage = 20;
	private int squareTotalPages = 100;
	/**
	 * Static, so one map is shared by every instance of this activity; onDestroy sets it to null.
	 */
	private static HashMap<String, Photo> photoCache = new HashMap<String, Photo>();
	private TextView loadingText;
	private TextView comments;
	private TextView commentsTitle;
	private TextView userPhotoStream;
	private TextView notes;
	private TextView views;
	private TextView favorites;
	private TextView ownerName;
	private TextView titleAndDesc;
	private ImageView imageViewPhoto;
	private ImageView ownerIcon;
	private RelativeLayout photoLayout;
	/**
	 * The photo on screen; getPhotoDetail sets it to null before each fetch, and several tap
	 * handlers return early while it is null.
	 */
	private Photo currentPhoto;
	/**
	 * Holds only the page fetched last, not every comment shown; the replies turn it into or merge
	 * it into the adapter's comments.
	 */
	private ArrayList<Comment> commentList;
	/**
	 * Comment paging: commentPage is the last page fetched, and commentTotalPages starts at 100
	 * until the first fetch sets it from CommentAction.getPages.
	 */
	private int commentPage = 1;
	private int commentPerPage = 10;
	private int commentTotalPages = 100;
	private SquarePhotoListAdapter squarePhotosAdapter;
	private YPGallery squarePhotosGallery;
	private Button btnComment;
	private Button btnFavorite;
	private ListView commentsView;
	private LinearLayout photoDetail;
	private LinearLayout moreCommentLayout;
	private LinearLayout loadingLayout; //for page loading;
	private String currentPhotoId;
	private ImageLoader imageLoader;
	private  LayoutInflater inflater;
	private CommentsAdapter commentsAdapter;
	/**
	 * The activity is constructed on the main thread, so this Handler's looper is the main looper;
	 * each worker builds its reply Handler on that looper, so handleMessage runs where views may
	 * be changed.
	 */
	private Handler handler = new Handler();
	/**
	 * The owner's full user record from findPeopleById; it feeds the owner icon, its tap target
	 * and the owner id that pages the photo strip.
	 */
	private User owner;
	//for Screen Width
	private int screenWidth;
	private boolean isOnlyComment;
	/**
	 * The last YupooException from any worker, shared by all four kinds of worker; a reply shows
	 * its message and sets it back to null, and shows the generic retry text when it is null.
	 */
	private YupooException exception;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yp_photo_detail_layout);
		commentsView = (ListView)findViewById(R.id.detail_photo_page);		
		inflater = LayoutInflater.from(getApplicationContext());
		photoDetail = (LinearLayout)inflater.inflate(R.layout.chip_photo_desc, null);
		// The header is added with null data and selectable true, so tapping the photo panel
		// reaches the list's item click with a null item, which the comment check there skips.
		commentsView.addHeaderView(photoDetail,null,true);
		squarePhotosGallery = (YPGallery)findViewById(R.id.photo_detail_in_stream);
		squarePhotosGallery.setSpacing(2);
		vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		//getScreenWidth
		DisplayMetrics dm = new DisplayMetrics();     
        // The width sizes the photo panel in onStart and chooses which image URL the reply loads.
        getWindowManager().getDefaultDisplay().getMetrics(dm);     
        screenWidth = dm.widthPixels; 
        imageLoader = new ImageLoader(getApplicationContext(),R.drawable.default_image,this);
        // The footer that asks for the next comment page; replies add it only while
        // commentPage<commentTotalPages.
        moreCommentLayout = (LinearLayout) inflater.inflate(R.layout.chip_bottom_more_comment_bar, null);
        moreCommentLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Vibrate
				Utility.btnVibrate(vibrator, isVibrate);
				try{
					// Swapping this footer for the loading bar removes what was tapped, so a
					// second tap cannot start a second fetch; any failure while removing it is
					// only logged.
					commentsView.removeFooterView(moreCommentLayout);
				}catch(Exception e){
					e.printStackTrace();
				}
				// loadingLayout is assigned in onStart, which has always run before the screen can
				// take a tap.
				commentsView.addFooterView(loadingLayout);
				//Get Comment List from Server
				Thread thread = new Thread(){
    				public void run(){
    					// The worker prepares a Looper of its own, but its reply Handler is bound
    					// to the main looper through handler.getLooper().
    					Looper.prepare();
    					@SuppressLint("HandlerLeak")
						Handler replyHandler = new Handler(handler.getLooper()){
    						public void handleMessage(Message m){
    							//obtain comment List from server;
    							try{
    								commentsView.removeFooterView(loadingLayout);
    							}catch(Exception e){
    								e.printStackTrace();
    							}
    		    				if (commentList!=null){
    		    					// The new page is appended to the list the adapter already
    		    					// holds, and that list is handed back through setComments.
    		    					ArrayList<Comment> allComments = commentsAdapter.getComments();
    		    					allComments.addAll(commentList);
    		    					// Example with three pages: after page 2 arrives, 2<3 adds the
    		    					// footer back; after page 3 it stays off.
    		    					if (commentPage<commentTotalPages)
    		    						commentsView.addFooterView(moreCommentLayout);
    		    					commentsAdapter.notifyDataSetChanged();
    								commentsAdapter.setComments(allComments);
    		    				}
    		    				else{
    		    					// After a failed fetch the "more" footer comes back, so the
    		    					// same page can be asked for again.
    		    					if (commentPage<commentTotalPages)
    		    						commentsView.addFooterView(moreCommentLayout);
    		    					if(exception!=null){
    		    						Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
    		    						exception = null;
    		    					}else{
        		    					//Toast
        		    					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
        		    				}
    		    				}
    						}
    					};
    					try{
    						commentList = null;
    						Utility.log("PHOTO_DETAIL","Photo detail page&pages1: "+commentPage+"&"+commentTotalPages);
    						// Increments before fetching, so page 1 from the first load is never
    						// fetched twice; a failed fetch steps it back. When no pages remain,
    						// commentList stays null and the reply shows the generic retry toast.
    						if (commentPage<commentTotalPages){
        						commentPage++;
        						CommentAction commentAction = new CommentAction();
        						Utility.log("PHOTO_DETAIL","Photo detail photoId:"+currentPhotoId+"&commentPage:"+commentPage+"&commentPerPage:"+commentPerPage);
        						// The photo id comes from currentPhoto, not currentPhotoId, so
        						// paging follows a photo opened from the strip.
        						commentList = commentAction.getList(currentUser.getAuthToken(), currentPhoto.getPhotoid(), commentPage, commentPerPage);
        						// The page count is replaced by the server's value after each
        						// successful fetch.
        						commentTotalPages =commentAction.getPages();
        					}
    						Utility.log("PHOTO_DETAIL","Photo detail page&pages2: "+commentPage+"&"+commentTotalPages);
    					}catch(YupooException e){
    						commentPage--;
    						exception = e;
    						e.printStackTrace();
    					}
    					// The message carries no data; the reply reads the outcome from
    					// commentList, commentPage and exception.
    					replyHandler.sendEmptyMessage(0);
    					// Quit first, so the loop returns and the thread ends.
    					Looper.myLooper().quit();
    					Looper.loop();
    				}
				};
				thread.start();
			}
        });
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Everything here runs on each start, including a return from another screen, so the
		// listeners are set again and the photo from the intent is fetched again each time.
		Intent intent = super.getIntent();
		Bundle bundle = intent.getExtras();
		//get userInfo detail
		currentUser = new User();
		currentUser.setNickName(bundle.getString("nick_name"));
		currentUser.setUserID(bundle.getString("user_id"));
		currentUser.setUserName(bundle.getString("user_name"));
		currentUser.setAuthToken(bundle.getString("auth_token"));
		isVibrate = bundle.getBoolean("btn_vibrate");
		currentPhotoId = bundle.getString("photo_id");
		isOnlyComment = bundle.getBoolean("only_comment");
		try{
			// Any exception while reading the from extra is ignored, leaving from as it was.
			from = bundle.getString("from");
		}catch(Exception e){
		}
		
		photoLayout = (RelativeLayout)findViewById(R.id.detail_photo_border);
		// Integer division comes first: a width of 480 gives 480/4=120, times 3 is 360; 481 also
		// gives 360.
		int photoPanelHeight = screenWidth/4*3;
		photoLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,photoPanelHeight));
		
		comments = (TextView)findViewById(R.id.detail_photo_comments);
		commentsTitle = (TextView)findViewById(R.id.detail_photo_comments_title);
		userPhotoStream = (TextView)findViewById(R.id.detail_photo_all);
		//get imageView
		imageViewPhoto = (ImageView)findViewById(R.id.detail_photo);
		imageViewPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image takes the whole panel and FIT_CENTER scales the photo inside it without
		// cropping.
		imageViewPhoto.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,photoPanelHeight));
		
		//imageView click listener: in order to display to more photos
		imageViewPhoto.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
								//Vibrate
				Utility.btnVibrate(vibrator, isVibrate);
				// No photo is current while an opened one loads, or when it failed to load.
				if (currentPhoto==null)
					return;
				//Goto Owner Photo
				Intent intent = new Intent();
				// Opens the owner's photo stream, passing the owner id from currentPhoto and the
				// tapped photo's id.
				intent.setClass(YPPhotoDetailActivity.this, YPPhotoStreamActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putString("photo_id", currentPhoto.getPhotoid());
				bundle.putString("owner_id", currentPhoto.getOwner().getUserID());
				bundle.putBoolean("btn_vibrate", isVibrate);
				intent.putExtras(bundle);
				startActivity(intent);	
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			}
		});
		//desc Textview
		titleAndDesc = (TextView)findViewById(R.id.detail_photo_desc);
		//ownerName TextView;
		ownerName = (TextView)findViewById(R.id.detail_owner_name);
		//ownerIcon ImageView;
		ownerIcon = (ImageView)findViewById(R.id.detail_owner_icon);
		//Notes TextView
		notes = (TextView)findViewById(R.id.detail_photo_notes);
		favorites= (TextView)findViewById(R.id.detail_photo_favorites);
		//views TextView
		views = (TextView)findViewById(R.id.detail_photo_views);
		//loading TextView
		loadingText = (TextView)findViewById(R.id.detail_photo_loading);
		
		btnComment = (Button)findViewById(R.id.btn_add_comment);
		btnComment.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Vibrate
				Utility.btnVibrate(vibrator, isVibrate);
				// The comment dialog opens only for a loaded photo with an id; otherwise the tap
				// only vibrates.
				if (currentPhoto!=null&&currentPhoto.getPhotoid()!=null){
					Intent intent = new Intent();
					intent.setClass(YPPhotoDetailActivity.this, YPCommentDialog.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					bundle.putString("photo_id", currentPhoto.getPhotoid());
					bundle.putBoolean("btn_vibrate", isVibrate);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
			}
		});
		
		btnFavorite = (Button)findViewById(R.id.btn_add_favorite);
		btnFavorite.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				//Vibrate
				Utility.btnVibrate(vibrator, isVibrate);
				if (currentPhoto==null)
					return;
				// Disabled until the reply runs, so only one favorite change is in flight at a
				// time.
				btnFavorite.setClickable(false);
				loadingText.setText(getResources().getString(R.string.waiting_favorite));
				loadingText.setVisibility(View.VISIBLE);
				// The worker keeps the photo tapped on: opening another photo meanwhile clears
				// currentPhoto until that one has loaded.
				final Photo photo = currentPhoto;
				Thread thread = new Thread(){
    				public void run(){
    					Looper.prepare();
    					@SuppressLint("HandlerLeak")
						Handler replyHandler = new Handler(handler.getLooper()){
    						public void handleMessage(Message m){
    							loadingText.setVisibility(View.GONE);
    							btnFavorite.setClickable(true);
    							// The label is read from currentPhoto, so if another photo was
    							// opened meanwhile it follows that photo, or shows the add label
    							// while none is loaded.
    							if(currentPhoto!=null&&currentPhoto.getIsfavorite()==1)
    								btnFavorite.setText(getResources().getString(R.string.photo_favorite_cancel));
    							else
    								btnFavorite.setText(getResources().getString(R.string.photo_favorite));
    		    				if (exception!=null){
    								Toast.makeText(getApplicationContext(),"ERROR["+exception.getErrorCode()+"]["+exception.getErrorMessage()+"]",Toast.LENGTH_LONG).show();
    								exception = null;
    							}else{
    								// The success toast shows here, on the main thread, so the
    								// worker's own message loop can end.
    								Context context = getApplicationContext();
    								// By now the worker has flipped the captured photo's flag, so
    								// 1 means the add succeeded and 0 means the removal did.
    								if (photo.getIsfavorite() == 1)
    									Toast.makeText(context,context.getResources().getString(R.string.msg_add_favorite_success),Toast.LENGTH_LONG).show();
    								else
    									Toast.makeText(context,context.getResources().getString(R.string.msg_cancel_favorite_success),Toast.LENGTH_LONG).show();
    							}
    						}
    					};
    					try{
    						FavoriteAction favoriteAction = new FavoriteAction();
    						// The flag is flipped only after the service call returns; a
    						// YupooException leaves it as it was, and the reply shows the error
    						// code and message.
    						if (photo.getIsfavorite() == 0){
    							favoriteAction.add(currentUser.getAuthToken(), photo.getPhotoid());
    							photo.setIsfavorite(1);
    						}else{
    							favoriteAction.remove(currentUser.getAuthToken(), photo.getPhotoid());
    							photo.setIsfavorite(0);
    						}			
    					}catch(YupooException e){
    						exception = e;
    					}
    					// The reply runs on the main thread and re-enables the button, whatever
    					// the outcome.
    					replyHandler.sendEmptyMessage(0);
    					Looper.myLooper().quit();
    					Looper.loop();
    				}
				};
				thread.start();
			}
		});
		squarePhotosGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//Vibrate
				Utility.btnVibrate(vibrator, isVibrate);
				Photo photo = (Photo)parent.getItemAtPosition(position);
				// default_id marks the extra tile added to the strip while more pages of the
				// owner's photos remain; tapping it fetches the next page, while any other tile
				// opens that photo.
				if ("default_id".equals(photo.getPhotoid())){
					// The tile's ImageView is taken from the view's tag and shows the loading
					// image while the page is fetched.
					ImageView imageview = (ImageView)view.getTag();
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.default_image_more_loading));
					view.setClickable(false);
					//get Page from Server
					Thread thread = new Thread(){
	    				public void run(){
	    					Looper.prepare();
	    					@SuppressLint("HandlerLeak")
							Handler replyHandler = new Handler(handler.getLooper()){
	    						public void handleMessage(Message m){
	    		    				if (squarePhotos!=null){
	    		    					//Tell View can be change
	    		    					squarePhotosAdapter.notifyDataSetChanged();
	    		    					ArrayList<Photo> allPhotos = squarePhotosAdapter.getPhotos();
	    		    					Utility.log("PHOTODETAIL1",String.valueOf(allPhotos.size()));
	    		    					// Drops the last item, the placeholder that was tapped,
	    		    					// before the new page is appended. Example: 21 items (20
	    		    					// photos and the placeholder) become 20, then 40 after a
	    		    					// full page, then 41 when another page remains.
	    		    					allPhotos.remove(allPhotos.size()-1);
	    		    					Utility.log("PHOTODETAIL2",String.valueOf(allPhotos.size()));
		    							allPhotos.addAll(squarePhotos);
		    							Utility.log("PHOTODETAIL3",String.valueOf(allPhotos.size()));
	    		    					// A new placeholder goes at the end only while pages
	    		    					// remain, so the last page leaves the strip without one.
	    		    					if (squarePage<squareTotalPages){
		    	    						Photo p = new Photo();
		    	    						p.setPhotoid("default_id");
		    	    						allPhotos.add(p);
		    	    					}
	    		    					Utility.log("PHOTODETAIL4",String.valueOf(allPhotos.size()));
	    		    					squarePhotosAdapter.notifyDataSetChanged();
	    								squarePhotosAdapter.setPhotos(allPhotos);
	    		    				}
	    		    				else{
	    		    					// After a failed fetch the tile shows "more" again, so the
	    		    					// same page can be asked for again.
	    		    					imageview.setImageDrawable(getResources().getDrawable(R.drawable.default_image_more));
	    		    					if(exception!=null){
	    		    						Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
	    		    						exception = null;
	    		    					}else{
		    		    					//Toast
		    		    					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
		    		    				}
	    		    				}
	    						}
	    					};
	    					try{
	    						// Cleared first so that a failed or skipped fetch leaves null and
	    						// the reply takes the error branch; a failed fetch steps the page back.
	    						squarePhotos = null;
	    						if (squarePage<squareTotalPages){
	    		    				squarePage++;
	    		    				PeopleAction peoAction = new PeopleAction();
	    		    				// Pages are fetched for the owner's id, the same user whose
	    		    				// first page built the strip.
	    		    				squarePhotos = peoAction.getPhotos(currentUser.getAuthToken(),owner.getUserID(),squarePage,squarePerPage);
	    		    				squareTotalPages = peoAction.getPages();
	    		    			}
	    					}catch(YupooException e){
	    						squarePage--;
	    						exception = e;
	    						e.printStackTrace();
	    					}
	    					replyHandler.sendEmptyMessage(0);
	    					Looper.myLooper().quit();
	    					Looper.loop();
	    				}
					};
					thread.start();
				}
				else{
					//To Photo Detail Page
					getPhotoDetail(photo.getPhotoid(),false,false);
				}
			}
		});
		// Inflated before getPhotoDetail starts a worker; the more-comments footer swaps itself
		// for this bar when tapped.
		loadingLayout = (LinearLayout) inflater.inflate(R.layout.chip_bottom_loading_bar, null);
		// needGallery is true only for the photo from the intent, so the owner's strip is fetched
		// once per start.
		getPhotoDetail(currentPhotoId,true,isOnlyComment);
		commentsView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//Vibrate
				Utility.btnVibrate(vibrator, isVibrate);
				//goto Detail
				Comment comment = (Comment)parent.getItemAtPosition(position);
				// Header and footer views carry null data, so only real comment rows open the
				// dialog.
				if(comment!=null){
					Intent intent = new Intent();
					intent.setClass(YPPhotoDetailActivity.this, YPCommentDialog.class);
					Bundle bundle = new Bundle();
					bundle.putString("user_id", currentUser.getUserID());
					bundle.putString("user_name", currentUser.getUserName());
					bundle.putString("nick_name", currentUser.getNickName());
					bundle.putString("auth_token", currentUser.getAuthToken());
					// The dialog gets the tapped comment's content and author as extras, beside
					// the photo id.
					bundle.putString("photo_id", currentPhoto.getPhotoid());
					bundle.putString("comment_msg", comment.getContent());
					bundle.putString("comment_author", comment.getAuthorname());
					bundle.putBoolean("btn_vibrate", isVibrate);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		//友盟
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// photoCache is static, so this sets the one map shared by every instance to null.
		if(photoCache != null){
			photoCache = null;
		}
	}
	
	/**
	 * Fetches a photo, its owner, its first comment page and, when needGallery is true and the
	 * owner is known, the first page of the owner's photos, all on one worker thread, then fills
	 * the detail views in one reply on the main thread. Results come back through currentPhoto,
	 * owner, commentList, squarePhotos and the page counters, and a failure through exception.
	 * When photoId is null, only the loading text and the list reset take effect.
	 */
	@SuppressLint("HandlerLeak") 
	private void getPhotoDetail(final String photoId,final boolean needGallery,boolean isOnlyComment){
		//show Loading
		loadingText.setVisibility(View.VISIBLE);
		// bringToFront raises the loading text above its sibling views, so it stays visible while
		// the photo loads.
		loadingText.bringToFront();
		loadingText.setText(getResources().getString(R.string.waiting_getphoto_detail));
		//new page reset, need commentAdapter of comment
		try{
			// The more-comments footer belongs to the previous photo's paging, so it comes off
			// before the new data arrives.
			commentsView.removeFooterView(moreCommentLayout);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Only an existing adapter is replaced with an empty one, so the previous photo's comments
		// disappear at once; on the first load there is none, and the reply sets the first
		// adapter.
		if (commentsAdapter!=null){
			commentsAdapter = new CommentsAdapter(this,new ArrayList<Comment>());
			commentsView.setAdapter(commentsAdapter);
		}
		if (photoId!=null){
			Thread thread = new Thread(){
				public void run(){
					Looper.prepare();
					@SuppressLint("HandlerLeak")
					Handler replyHandler = new Handler(handler.getLooper()){
						public void handleMessage(Message m){
							loadingText.setVisibility(View.GONE);
							//refresh view;
							if (currentPhoto!=null){
								//get Title
								StringBuffer sb = new StringBuffer();
								// A title that is not blank goes in brackets on its own line:
								// title Sunset and description Beach give "[Sunset]" and then
								// "Beach" below it; a blank title is left out.
								if (currentPhoto.getTitle() != null && !(currentPhoto.getTitle().trim().equals(""))){
									sb.append("[");
									sb.append(currentPhoto.getTitle());
									sb.append("]");
									sb.append("\n");
								}
								if (currentPhoto.getDescription()!=null){
									sb.append(currentPhoto.getDescription());
								}
								titleAndDesc.setText(sb.toString());
								// Wider screens get the larger image: a 480 pixel width loads the
								// medish URL, a 320 pixel width the medium one.
								if (screenWidth>450)
									imageLoader.displayImage(currentPhoto.getMedishUrl(), imageViewPhoto);
								else
									imageLoader.displayImage(currentPhoto.getMediumUrl(), imageViewPhoto);
								//get Stat of photo
								Statistics stat = currentPhoto.getStat();
								// Each counter shows only when it is above zero and is hidden
								// otherwise, so a value left from the previous photo never stays
								// on screen.
								if (stat.getViews() > 0){
									views.setVisibility(View.VISIBLE);
									views.setText(""+stat.getViews()+
											getResources().getString(R.string.photo_views));
								}else{
									views.setVisibility(View.GONE);
								}
								if (stat.getComments() > 0){
									comments.setVisibility(View.VISIBLE);
									comments.setText(""+stat.getComments()+
											getResources().getString(R.string.photo_comments));
								}else{
									comments.setVisibility(View.GONE);
									// Looks up the same view as the commentsTitle field; the
									// comment branch below sets this title again from commentList.
									TextView commentsTitle = (TextView)findViewById(R.id.detail_photo_comments_title);
									commentsTitle.setText(getResources().getString(R.string.tips_no_comment_here));
								}	
								if (stat.getNotes() > 0){
									notes.setVisibility(View.VISIBLE);
									notes.setText(""+stat.getNotes()+
											getResources().getString(R.string.photo_note));
								}else{
									notes.setVisibility(View.GONE);
								}
								if (stat.getFavorites() > 0){
									favorites.setVisibility(View.VISIBLE);
									favorites.setText(""+stat.getFavorites()+
											getResources().getString(R.string.photo_favorite));
								}else{
									favorites.setVisibility(View.GONE);
								}
								//ownerName
								if (owner!=null){
									// The name comes from the photo's owner field and the icon
									// from the separately fetched owner record.
									ownerName.setText(currentPhoto.getOwner().getNickName()+getResources().getString(R.string.photo_upload_by));
									imageLoader.displayImage(owner.getIcon(), ownerIcon);
								}
								else
									ownerIcon.setImageDrawable(getResources().getDrawable(R.drawable.default_image));
								//control Comment
								if (currentPhoto.getCancomment()!=1)
									btnComment.setVisibility(View.GONE);
								else
									btnComment.setVisibility(View.VISIBLE);
								// Favoriting is hidden for the viewer's own photos and for photos
								// whose public flag is not 1, and shown again for any other.
								if (currentUser.getUserID().equals(currentPhoto.getOwner().getUserID())||currentPhoto.getIsPublic()!=1){
									btnFavorite.setVisibility(View.GONE);
								}else{
									btnFavorite.setVisibility(View.VISIBLE);
								}
								// An isfavorite of 0 offers to add the favorite; any other value
								// offers to remove it.
								if (currentPhoto.getIsfavorite()==0)
									btnFavorite.setText(getResources().getString(R.string.photo_favorite));
								else
									btnFavorite.setText(getResources().getString(R.string.photo_favorite_cancel));
								//OwnerListener
								ownerIcon.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View arg0) {
										//Vibrate
										Utility.btnVibrate(vibrator, isVibrate);
										// No owner is known when the first owner lookup failed.
										if (owner==null)
											return;
										Intent intent = new Intent();
										intent.setClass(YPPhotoDetailActivity.this, YPUserDetailActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("user_id", currentUser.getUserID());
										bundle.putString("user_name", currentUser.getUserName());
										bundle.putString("nick_name", currentUser.getNickName());
										bundle.putString("auth_token", currentUser.getAuthToken());
										bundle.putString("contact_id", owner.getUserID());
										bundle.putBoolean("btn_vibrate", isVibrate);
										intent.putExtras(bundle);
										startActivity(intent);
										overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
									}
								});
			    				
			    				// A fresh adapter is built on the first page; the footer is added
			    				// only when more pages remain, so a page count of 1 adds none.
			    				if (commentList!=null){
			    					commentsAdapter = new CommentsAdapter(YPPhotoDetailActivity.this,commentList);
			    					commentsView.setAdapter(commentsAdapter);
			    					if (commentPage<commentTotalPages)
			    						commentsView.addFooterView(moreCommentLayout);
			    					if (commentList.size()>0)
			    						commentsTitle.setText(getResources().getString(R.string.label_photo_comments));
			    					else
			    						commentsTitle.setText(getResources().getString(R.string.tips_no_comment_here));
			    				}
			    				else{
			    					commentsTitle.setText(getResources().getString(R.string.tips_no_comment_here));
			    					if(exception!=null){
			    						Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
			    						exception = null;
			    					}else{
			    						//Toast
			    						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
			    					}
			    				}
			    				
								// The strip is rebuilt only on the first load, and only if its
								// fetch succeeded; the placeholder tile is appended while more
								// pages remain.
								if (needGallery&&squarePhotos!=null){
									userPhotoStream.setText(currentPhoto.getOwner().getNickName()+getResources().getString(R.string.photo_streams));
									squarePhotosAdapter = new SquarePhotoListAdapter(YPPhotoDetailActivity.this,squarePhotos,currentUser);
									if (squarePage<squareTotalPages){
										Photo p = new Photo();
										p.setPhotoid("default_id");
										squarePhotos.add(p);
									}
				    				squarePhotosGallery.setAdapter(squarePhotosAdapter); // Set Adapter Here
				    				// With three or more items the strip starts with the second
				    				// one selected.
				    				if (squarePhotos.size()>=3)
				    					squarePhotosGallery.setSelection(1);
								}
							}
							else{
								// No photo was loaded, so no view is updated and only the error
								// toast shows.
								if(exception!=null){
									Toast.makeText(getApplicationContext(), exception.getErrorMessage(), Toast.LENGTH_LONG).show();
									exception = null;
								}else{
									//Toast
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
								}
							}
						}
					};
					try{
						// Cleared before the fetch, so a failed lookup leaves null and the reply
						// shows an error instead of the previous photo or its comments.
						currentPhoto = null;
						commentList = null;
						PhotoAction photoAction = new PhotoAction();
						Utility.log("PHOTO_DETAIL","photoId:"+photoId);
						// Uses the photoId argument, so tapping a strip tile loads that photo
						// while currentPhotoId keeps the one from the intent.
						currentPhoto = photoAction.getInfo(currentUser.getAuthToken(), photoId); 
						// owner is not cleared first, so if this lookup throws the field keeps its
						// earlier value.
						if (currentPhoto!=null){
							PeopleAction peopleAction = new PeopleAction();
							owner = peopleAction.findPeopleById(currentUser.getAuthToken(),currentPhoto.getOwner().getUserID());
						}
						//get commentList;
						commentList = null;
						// Comment paging restarts at page 1 for each photo, and commentTotalPages
						// is set from this first fetch.
						commentPage =1;
						CommentAction commentAction = new CommentAction();
						Utility.log("PHOTO_DETAIL","Photo detail first photoId:"+photoId+"&commentPage:"+commentPage+"&commentPerPage:"+commentPerPage);
						commentList = commentAction.getList(currentUser.getAuthToken(), photoId, commentPage, commentPerPage);
						commentTotalPages =commentAction.getPages();
						// The first page of the owner's photos is fetched only when the strip is
						// wanted and an owner was found.
						if (needGallery&&owner!=null){
	    					squarePhotos = null;
	    					squarePage = 1;
	    					PeopleAction peoAction = new PeopleAction();
		    				squarePhotos = peoAction.getPhotos(currentUser.getAuthToken(),owner.getUserID(),squarePage,squarePerPage);
		    				squareTotalPages = peoAction.getPages();
		    			}
					}catch(YupooException e){
						// A failure skips the calls after it; any field cleared above stays null,
						// so the reply takes the matching error branch.
						exception = e;
						e.printStackTrace();
					}
					replyHandler.sendEmptyMessage(0);
					Looper.myLooper().quit();
					Looper.loop();
				}
			};
			thread.start();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		//友盟
		MobclickAgent.onPause(this);
		// Each ImageLoader in use has its cache cleared while the screen is not in front.
		if (squarePhotosAdapter!=null)
			squarePhotosAdapter.imageLoader.clearCache();
		if (imageLoader!=null)
			imageLoader.clearCache();
		if (commentsAdapter!=null)
			commentsAdapter.imageLoader.clearCache();
		// The loading text is hidden even if a worker is still running; that worker's reply hides
		// it again.
		loadingText.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.chip_menu_photo_detail, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		switch (item_id){
			// Returns to the main screen on tab 0 with the user's extras and finishes this one;
			// every menu item returns true, including ones not matched here.
			case R.id.menu_back_main:{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), YPMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putInt("current_tab", 0);
				bundle.putBoolean("is_vibrate", isVibrate);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				//finish Activity.
				this.finish();
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) 
	{
	    // For the back key, the value main for from opens the main screen on tab 0 and finishes,
	    // and other values get the default back handling; either way true is returned. Other keys
	    // return false without reaching the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	if ("main".equals(from)){
	    		Intent intent = new Intent();
				intent.setClass(this, YPMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("user_id", currentUser.getUserID());
				bundle.putString("user_name", currentUser.getUserName());
				bundle.putString("nick_name", currentUser.getNickName());
				bundle.putString("auth_token", currentUser.getAuthToken());
				bundle.putInt("current_tab", 0);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				this.finish();
	    	}else{
	    		super.onKeyDown(keyCode, event);
	    	}
	    	return true;
	    } 
	    return false; 
	} 
}
