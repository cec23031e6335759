/*
 * Lists the stored answer rules, lets the user add a number taken from the call log, the contacts
 * or typed input, and opens an editor for a chosen number or deletes its rule. onResume rebuilds
 * the list from NumberDao at once and also posts a refresh message, and the handler reloads the
 * same data again on the main thread. loadData also saves flags in the default shared preferences
 * that say whether any rule has an action set. The floating button opens the source menu (dialog
 * 1); a menu choice fills numberItems and shows the pick dialog (dialog 3). Picking an entry
 * inserts a new BlockRule if the number is not stored yet, then starts Edit_blist with that
 * number.
 */
package mag.com.tel.autoanswer;

import android.app.Dialog;
import android.app.Fragment;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import app.calllog.AnswerListAdapter;
import app.calllog.BlockRule;
import app.calllog.CallLogReader;
import app.calllog.ContactEntry;
import app.store.NumberDao;
import mag.com.tel.autoanswer.listbase.Edit_blist;
import mag.com.tel.autoanswer.ui.Frg_permission;

public class CallListFragment extends Fragment implements View.OnClickListener
{
	final private int modeCallLog=0;
	final private int modeContacts=1;
	final private int modeInput=3;
	
	/**
	 * Tag that requestRefresh puts in Message.arg1; the handler reloads only for messages that
	 * carry this value.
	 */
	private final int refreshWhat=3465;
	public static View rootView;
	Context context;
	
	/**
	 * The edit and delete buttons of dialog 0 and of showOptionsDialog read this when they are
	 * clicked, not when they are built, so it must hold the chosen number by then.
	 */
	public String number = "";
	private NumberDao numberStore;
	ArrayList items;
	AnswerListAdapter adapter;
	CallLogReader logSource;
	boolean hasHeadsetNumbers=false;
	Intent callIntent;
	/**
	 * Labels of the source menu. Index 0 is the call log, 1 is the contacts and 2 is typed input,
	 * matching the branches in menuListener.
	 */
	String[] menuItems = { 
			App.getInstance().getString(R.string.call_log), 
			App.getInstance().getString(R.string.contact_log),
			App.getInstance().getString(R.string.input_log) };
	/**
	 * Entries of the pick dialog, each in the form "number\r\nname"; numberListener splits them at
	 * the first CRLF. menuListener replaces this array before each pick dialog is shown.
	 */
	String[] numberItems = new String[2];

	/**
	 * Returns the saved theme index, or 0 when none is stored; indices 0 to 3 map to dialog styles
	 * in onCreateView and showOptionsDialog.
	 */
	private int readTheme(Context cc){
		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(cc);
		return prefs.getInt("mytheme", 0);
	}private int themeStyle=0;
	public CallListFragment() {}
	@Override
	public void onClick(View v) {
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		CallLogReader. activity =getActivity();
		// The reader, the store and the editor intent are created once per fragment and shared by
		// every dialog and listener below.
		logSource = new CallLogReader(getActivity());
		numberStore = new NumberDao(getActivity());
		// The intent is reused, so each putExtra("number", ...) overwrites the previous extra and
		// the editor always gets the most recent number.
		callIntent = new Intent(getActivity(), Edit_blist.class);
		context=getActivity();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// A failure while setting up the menu is only logged; the menu then stays without the
		// search listener.
		try{
			inflater.inflate(R.menu.menuper, menu);	
			
	        MenuItem myActionMenuItem = menu.findItem( R.id.action_search);
	        SearchView sv = (SearchView) myActionMenuItem.getActionView();
	        if(sv!=null){
	        SearchManager searchManager =(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
	        sv.setSearchableInfo(searchableInfo);
	        sv.setQueryHint(getString(R.string.search));
	        // Both submitting and each text change rerun the search; returning false leaves the
	        // SearchView's default handling in place.
	        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {	
				@Override
				public boolean onQueryTextSubmit(String query) {
					search(query);
					return false;
				}		
				@Override
				public boolean onQueryTextChange(String newText) {
					search(newText);
					return false;
				}
			});
	        }
		}catch(Exception e){
			Log.d("SEACH",e.toString());
		}
	}
	/**
	 * Text filter of the stored numbers
	 * @param query - target search text
	 */
	private void search(String query) {
		// The list is replaced by the matches. On a null result the method returns before building
		// an adapter, so the previous adapter stays on screen. Exceptions are swallowed, so
		// whatever was added before the failure is still shown.
		items=new ArrayList();
		try {
			BlockRule []ares=numberStore.searchByNumberOrName(query);
			if(ares==null)return;
			int l=ares.length;
			for(int i=0;i<l-1;i++){
				items.add(ares[i]);
			}
		} catch (Exception e) {
		}
		adapter=new AnswerListAdapter(getActivity(), items);
		ListView lvMain = rootView.findViewById(R.id.lvMain);
		// Child views are cleared before the new adapter is attached.
		lvMain.removeAllViewsInLayout();
		lvMain.setAdapter(adapter);
		// createDialog also stores its result in the dialog field, so this rebuilds the
		// edit/delete prompt against the current theme.
		dialog=createDialog(0);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.frg_main, container, false);
		MainActivity.pageIndex=0;
		FloatingActionButton fab = rootView.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Dialog d=createDialog(1);
		        d.show();
		        // Two thirds of the screen width, using integer division first: a 1000 px wide
		        // screen gives 1000/3=333, times 2 = 666 px.
		        int dialogWidth = Resources.getSystem().getDisplayMetrics().widthPixels/3*2; 
			    d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		});
		try{
				int m=readTheme(getActivity());
				// Only indices 0 to 3 are handled; any other value leaves themeStyle unchanged.
				switch(m){
				case 3:
					themeStyle=R.style.BlueAirFulltDialog;	
					break;
				case 1:
					themeStyle=R.style.WaitAirFulltDialog;
					break;
				case 0:
					themeStyle=R.style.BlackAirFulltDialog;
					break;
				case 2:
					themeStyle=R.style.GreaAirFulltDialog;
					break;
				}
			}catch(Exception e){e.printStackTrace();}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() { super.onPause(); }

	@Override
	public void onResume() {
		super.onResume();
		
		// The refresh is only queued, so the handler reloads the list again after the synchronous
		// load below.
		requestRefresh("");
		items=new ArrayList();
		adapter=null;
		// Registers this instance in AnswerListAdapter's static field before the adapter is
		// created.
		AnswerListAdapter.fragment=this;
		// loadData appends to items, so items must be a new empty list beforehand, or rules would
		// appear twice.
		loadData();
		adapter=new AnswerListAdapter(getActivity(), items);
		ListView lvMain = rootView.findViewById(R.id.lvMain);
		lvMain.setAdapter(adapter);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Fills items from the store and sets the preference flags. If getAll returns null, the early
	 * return skips both the preference write and the dialog rebuild.
	 */
	private void loadData(){
		hasHeadsetNumbers=false;
		try{
			BlockRule[] tails=numberStore.getAll();
			if(tails==null)return;
			int l=tails.length;
			boolean allNum=false;
			boolean allContact=false;
			boolean allNotContact=false;
			// Each special rule sets its own flag, and each other rule sets hasHeadsetNumbers,
			// when any of answer, recall or endCall is non-zero. For example, a rule with
			// answer=0, recall=1, endCall=0 counts.
			for(int i=0;i<l-1;i++){
				String num=tails[i].number;
				// 000000001..000000003 are the rules for all numbers, all contacts and all non-contacts
				if(num.equals("000000001")|num.equals("000000002")|num.equals("000000003")){
					if(num.equals("000000001"))if(tails[i].answer!=0|tails[i].recall!=0|tails[i].endCall!=0)allNum=true;
					if(num.equals("000000002"))if(tails[i].answer!=0|tails[i].recall!=0|tails[i].endCall!=0)allContact=true;
					if(num.equals("000000003"))if(tails[i].answer!=0|tails[i].recall!=0|tails[i].endCall!=0)allNotContact=true;
				}else{
					if(tails[i].answer!=0|tails[i].recall!=0|tails[i].endCall!=0)hasHeadsetNumbers=true;
				}
				items.add(tails[i]);
			}
			// commit writes synchronously, so the flags are saved by the time loadData returns.
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor e = p.edit();
			e.putBoolean("listHeadset", hasHeadsetNumbers);
			e.putBoolean("allContact", allContact);
			e.putBoolean("allNotContact", allNotContact);
			e.putBoolean("allNum", allNum);
			e.commit();
		}catch(Exception e){
		}
		 dialog=createDialog(0);
	}

	/**
	 * The handler is created together with the fragment and bound to the looper of the thread that
	 * constructs it, so the reload below runs on that thread.
	 */
	Handler handler=new Handler(new Handler.Callback()
	{ 

	@Override 
	public boolean handleMessage(Message arg0) 
	{ 
	 
	 try
	 {	 int operation=arg0.arg1;
		 // Same rebuild as in onResume: new list, reload, new adapter, attach.
		 if(operation==refreshWhat){
			 items=new ArrayList();
			 adapter=null;
			  loadData();
			  adapter=new AnswerListAdapter(getActivity(), items);
			  ListView lvMain = rootView.findViewById(R.id.lvMain);
			  lvMain.setAdapter(adapter);
		 }
		 return false;
	 } catch (Exception e)
	 {
		 e.printStackTrace();
		 return false;
	 }
	}
	});
	
	/**
	 * Returns 0 once the message is queued, and 1 if sending throws.
	 */
	public int requestRefresh(String def){
	 try
	 {
		 Message m=new Message();
		 m.arg1=refreshWhat;
		 handler.sendMessage(m);
	     return  0;
	 } catch (Exception e)
	 {
		 e.printStackTrace();
		 return 1;
	 }
	}
	    public Dialog dialog=null;
	    
	    /**
	     * Builds the edit/delete/cancel prompt for number when n is 0, the source menu when n is 1
	     * and the pick list when n is 3; any other n returns null. The result is also kept in the
	     * dialog field, which menuListener later uses as the context for its toast.
	     */
	    protected Dialog createDialog(int n) {
	    	 AlertDialog.Builder builder=null;
	    	switch(n){
	    	case 0:
	    		builder= new AlertDialog.Builder(getActivity(), themeStyle);
		    	builder.setMessage(R.string.number22);
		    	builder.setPositiveButton(R.string.number23,
		    			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callIntent.putExtra("number", number);
						startActivity(callIntent);
						dialog.cancel();
					}
				});	
			 
		    	builder.setNegativeButton(R.string.number24, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The three special rules cannot be deleted; for them the handler returns
						// before touching the store.
						number = number.trim();
						if (number.equals("000000001") | number.equals("000000002")
								| number.equals("000000003"))
							return;
						numberStore.deleteByNumber(number);
						// onResume reloads the list so the deleted rule disappears.
						onResume();
						dialog.cancel();
					}
				});
		    	builder.setNeutralButton(R.string.number25, 
		    			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});	
		    	// The dialog cannot be dismissed with back or an outside tap; only its buttons
		    	// close it.
		    	builder.setCancelable(false);
		    	break;
	    	case 1:
	    		builder= new AlertDialog.Builder(getActivity(), themeStyle);
				builder.setTitle(R.string.number26);
				builder.setItems(menuItems, menuListener);
	    		break;
	    	case 3:
	    		builder= new AlertDialog.Builder(getActivity(), themeStyle);
				builder.setTitle(R.string.number26);
				builder.setItems(numberItems, numberListener);
	    		break;
	    		default:
	    		return null;
	    	}
			dialog = builder.create();
	    	
		return dialog;
	
	}

	private DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			try {
			if (item == 0) {
				// Every call log entry becomes one pick item in the form number, CRLF, name.
				ContactEntry[] callLogList = logSource.readCallLog();
				numberItems = new String[callLogList.length];
				for (int i = 0; i < callLogList.length; i++) {
					numberItems[i] = callLogList[i].number + "\r\n" + callLogList[i].name;
				}

				Dialog d = createDialog(3);
				d.show();
			    int dialogWidth = Resources.getSystem().getDisplayMetrics().widthPixels/3*2; 
			    d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
			}
			if (item == 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// When permission is missing, it shows a toast and opens the permission
					// screen, then still goes on to read the contacts. At this point the dialog
					// field holds the menu built by createDialog(1), which provides the toast's
					// context.
					if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText( CallListFragment.this.dialog.getContext(),
								R.string.grandperm, Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent(CallListFragment.this.dialog.getContext(), Frg_permission.class);		
						startActivity(intent);
					}
				}
				ContactEntry[] contactsList = logSource.readContacts();
				
				numberItems = new String[contactsList.length - 1];
				for (int i = 0; i < contactsList.length - 1; i++) {
					numberItems[i] = contactsList[i].number + "\r\n" + contactsList[i].name;
				}

				Dialog d = createDialog(3);
				d.show();
			    int dialogWidth = Resources.getSystem().getDisplayMetrics().widthPixels/3*2; 
			    d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
			}
			if (item == 3) {
				ContactEntry[] simContactsList = logSource.readSimContacts();

				numberItems = new String[simContactsList.length - 1];
				for (int i = 0; i < simContactsList.length - 1; i++) {
					numberItems[i] = simContactsList[i].number + "\r\n" + simContactsList[i].name;
				}

				Dialog d = createDialog(3);
				d.show();
			    int dialogWidth = Resources.getSystem().getDisplayMetrics().widthPixels/3*2; 
			    d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
			}

			if (item == 2) {
				// Typed input uses its own prompt layout and builder instead of createDialog.
				LayoutInflater li = LayoutInflater.from(context);
				View promptsView = li.inflate(R.layout.promts, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context, themeStyle);
				builder.setView(promptsView);
				final EditText input = promptsView.findViewById(R.id.editTextDialogUserInput);
				
				builder
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										String num = input.getText().toString();

										// stripSeparators keeps only digits and dialable
										// characters, so "+1 (555) 010-2000" becomes
										// "+15550102000". If nothing is left, the prompt is closed
										// without adding a rule.
										String nnum = PhoneNumberUtils.stripSeparators(num);
										if(nnum.equals(""))
										{
											dialog.cancel();
											return;
										}
										// A new rule is inserted only when the number is not
										// stored yet, and then the editor is opened for it;
										// otherwise a toast is shown. In both cases the list is
										// reloaded.
										if (numberStore.findByNumber(nnum) == null) {
											
											BlockRule newRule = new BlockRule();
											newRule.number = nnum;
											newRule.name = getString(R.string.number27);
											newRule.imageAnswer = R.drawable.custom_no_call;												
											numberStore.insert(newRule);
											callIntent.putExtra("number", newRule.number);
											startActivity(callIntent);
										} else {
											Toast.makeText(getActivity(),
													R.string.number21, Toast.LENGTH_SHORT).show();
										}
										onResume();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				builder.create().show();
			}
			}catch(Exception ex){}
		}
	};

	private DialogInterface.OnClickListener numberListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
			// The entry is split at the first CRLF: "555-0100\r\nHome" gives c=8, nn="555-0100",
			// cname="Home" and nnum="5550100".
			String n = numberItems[item];
			int c = n.indexOf("\r\n");
			String nn = n.substring(0, c);
			String cname = n.substring(c + 2, n.length());
			String nnum = PhoneNumberUtils.stripSeparators(nn);
			// Same insert-or-toast rule as typed input, but the new rule is named after the picked
			// entry.
			if (numberStore.findByNumber(nnum) == null) {
				
				BlockRule newRule = new BlockRule();
				newRule.number = nnum;
				newRule.name = cname;
				newRule.imageAnswer = R.drawable.custom_no_call;												
				numberStore.insert(newRule);
				callIntent.putExtra("number", newRule.number);
				startActivity(callIntent);
			} else {
				Toast.makeText(getActivity(),
						R.string.number21, Toast.LENGTH_SHORT).show();
			}
		onResume();
		}
	};

	 /**
	  * Builds its theme from the preferences directly rather than from themeStyle, and falls back
	  * to a plain builder if reading the theme throws. In the title, the three special numbers are
	  * replaced by their labels. The buttons let the user edit, delete or cancel for the current
	  * number.
	  */
	 public void showOptionsDialog(Context context)
	 {
		 
		 DialogInterface.OnClickListener callClickListener =new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callIntent.putExtra("number", number);	
					startActivity(callIntent);
					dialog.cancel();
				}
			};
		 
		 DialogInterface.OnClickListener cancelClickListener=new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			};
		 
	    DialogInterface.OnClickListener deleteClickListener =new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					number=number.trim();
					// Deletion is refused for the special rules, as in dialog 0.
					if(number.equals("000000001") | number.equals("000000002")|number.equals("000000003"))return;
					numberStore.deleteByNumber(number);
					onResume();
					dialog.cancel();
				}
			};
		 
		AlertDialog.Builder fbuilder=null;
		try {
			int m=readTheme(getActivity());
			switch (m) {
			case 3:
				fbuilder = new AlertDialog.Builder(context,
						R.style.BlueAirFulltDialog);
				break;
			case 1:
				fbuilder = new AlertDialog.Builder(context,
						R.style.WaitAirFulltDialog);
				break;
			case 0:
				fbuilder = new AlertDialog.Builder(context,
						R.style.BlackAirFulltDialog);
				break;
			case 2:
				fbuilder = new AlertDialog.Builder(context,
						R.style.GreaAirFulltDialog);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			fbuilder = new AlertDialog.Builder(context);
		
		}
		
		 String number_s =number.trim();
		if(number_s.equals("000000001"))
			number_s=getString(R.string.s5);
		if(number_s.equals("000000002"))
			number_s=getString(R.string.st6);
		if(number_s.equals("000000003"))
			number_s=getString(R.string.st7);
		
		fbuilder.setTitle(number_s)
		.setNegativeButton(android.R.string.cancel, cancelClickListener)
		.setPositiveButton(R.string.number23,callClickListener)
		.setNeutralButton(R.string.number24,deleteClickListener);
		fbuilder.create();
		fbuilder.show();
		
	 }
}
