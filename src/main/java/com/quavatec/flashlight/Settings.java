/*
 * Keeps the flashlight's user settings in the private "Settings" preferences file and lets the
 * user change them from one screen. init binds five switches and four spinners, fills each spinner
 * from a fixed list of numbers, and sets their states from the stored values. setClickListeners
 * then wires the switches to onClick and the spinners to anonymous listeners that write each
 * change straight back. Spinners are stored twice: an int key holds the list position and a
 * matching "...Value" or "StrobSpeed" string holds the shown number. Every switch click and the
 * back key also go through AdHelper's showInterstitalForActionName.
 */
package com.quavatec.flashlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public class Settings extends Activity implements View.OnClickListener
{ private SharedPreferences settingsValues;
  /**
   * Shared by every writer on this screen: init creates it, onClick replaces it on each click, and
   * the spinner listeners commit through whichever instance the field holds at that moment.
   */
  private SharedPreferences.Editor editor;
   
  private Switch proximitySwitch;
  private Switch shakeSwitch;  
  private Switch flashlightSwitch;
  private Switch batteryStatus;
  private Switch alwaysShowSwitch;
    
  private Spinner strobSpinner,delaySpinner,menuDurationSpinner,menuTimeSpinner;
  
  /**
   * Stored preference ints for the spinners are positions in these lists, not the numbers
   * themselves.
   */
  private List<Integer> stroblist,delaylist,menudurationlist,menutimelist;
  
	
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
  	super.onCreate(savedInstanceState);
  	setContentView(R.layout.activity_settings);
  	
  	// init must run before setClickListeners, because the listener setup dereferences the views
  	// and the editor that init assigns.
  	init();
   	setClickListeners();
  
  }
  
  public void init()
  {
  	proximitySwitch=(Switch) findViewById(R.id.proximity_sensor);
  	shakeSwitch=(Switch) findViewById(R.id.shake_sensor);
  	flashlightSwitch=(Switch) findViewById(R.id.onstart);
  	batteryStatus=(Switch)findViewById(R.id.batterystatus);
  	alwaysShowSwitch= (Switch) findViewById(R.id.always_show_tutorial);
  	
  	
  
  	strobSpinner= (Spinner) findViewById(R.id.strobspeed);
  	delaySpinner=  (Spinner) findViewById(R.id.delay);
  	menuDurationSpinner= (Spinner) findViewById(R.id.menu_duration);
  	menuTimeSpinner= (Spinner) findViewById(R.id.menu_time);
  	
  	    
  	// Strobe choices are 100 to 1000 in steps of 100. Position 0 is 100 and position 9 is 1000.
  	stroblist=new ArrayList<Integer>();
  	stroblist.add(100);
  	stroblist.add(200);
  	stroblist.add(300);
  	stroblist.add(400);
  	stroblist.add(500);
  	stroblist.add(600);
  	stroblist.add(700);
  	stroblist.add(800);
  	stroblist.add(900);
  	stroblist.add(1000);
  	
  	ArrayAdapter<Integer> strobAdapter = new ArrayAdapter<Integer>(this, R.layout.simple_spinner_item,R.id.lists, stroblist);
  	strobAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
  	strobSpinner.setAdapter(strobAdapter);
  	
  	delaylist=new ArrayList<Integer>();
  	
  	delaylist.add(500);
  	delaylist.add(1000);
  	delaylist.add(1500);
  	delaylist.add(2000);
  	delaylist.add(2500);
  	delaylist.add(3000);
  	
  	ArrayAdapter<Integer> delayAdapter = new ArrayAdapter<Integer>(this, R.layout.simple_spinner_item,R.id.lists, delaylist);
  	delayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
  	delaySpinner.setAdapter(delayAdapter);
  	
  	menudurationlist=new ArrayList<Integer>();
  	
  	menudurationlist.add(1000);
  	menudurationlist.add(2000);
  	menudurationlist.add(3000);
  	menudurationlist.add(4000);
  	menudurationlist.add(5000);
  	menudurationlist.add(6000);
  	
  	ArrayAdapter<Integer> menudurationAdapter = new ArrayAdapter<Integer>(this, R.layout.simple_spinner_item,R.id.lists, menudurationlist);
  	menudurationAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
  	menuDurationSpinner.setAdapter(menudurationAdapter);
  	
  	menutimelist=new ArrayList<Integer>();
  	
  	menutimelist.add(500);
  	menutimelist.add(1000);
  	menutimelist.add(1500);
  	menutimelist.add(2000);
  	menutimelist.add(2500);
  	menutimelist.add(3000);
  	
  	ArrayAdapter<Integer> menutimeAdapter = new ArrayAdapter<Integer>(this, R.layout.simple_spinner_item,R.id.lists, menutimelist);
  	menutimeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
  	menuTimeSpinner.setAdapter(menutimeAdapter);
  	
  	// A key that is missing falls back to the second argument. On a fresh install, Proximity,
  	// Shake and BatteryStatus start checked, and Flashlight and AlwaysShowTutorial start
  	// unchecked.
  	settingsValues=getSharedPreferences("Settings",MODE_PRIVATE);
  	proximitySwitch.setChecked(settingsValues.getBoolean("Proximity", true));
  	shakeSwitch.setChecked(settingsValues.getBoolean("Shake", true));
  	flashlightSwitch.setChecked(settingsValues.getBoolean("Flashlight", false));
  	batteryStatus.setChecked(settingsValues.getBoolean("BatteryStatus", true));
  	alwaysShowSwitch.setChecked(settingsValues.getBoolean("AlwaysShowTutorial", false));
  	
  	// The default positions map to list values: Strob 1 gives 200, Delay 3 gives 2000,
  	// MenuDuration 5 gives 6000 and MenuTime 1 gives 1000.
  	strobSpinner.setSelection(settingsValues.getInt("Strob", 1));
  	delaySpinner.setSelection(settingsValues.getInt("Delay", 3));
  	menuDurationSpinner.setSelection(settingsValues.getInt("MenuDuration", 5));
  	menuTimeSpinner.setSelection(settingsValues.getInt("MenuTime", 1));
  
  	editor=settingsValues.edit();
  	
  	// Writing the selected items' text here makes the string keys agree with the stored positions
  	// even if the user never touches a spinner. With the defaults, DelayValue becomes "2000".
  	editor.putString("DelayValue",delaySpinner.getSelectedItem().toString());
  	editor.putString("StrobSpeed", strobSpinner.getSelectedItem().toString());
  	editor.putString("MenuDurationValue",menuDurationSpinner.getSelectedItem().toString());
  	editor.putString("MenuTimeValue", menuTimeSpinner.getSelectedItem().toString());
  	
  	// apply writes asynchronously, so the screen is not held up while the file is saved.
  	editor.apply();
	
  }
  
  public void setClickListeners()
  {
  	proximitySwitch.setOnClickListener(this);
  	shakeSwitch.setOnClickListener(this);
	flashlightSwitch.setOnClickListener(this);
	batteryStatus.setOnClickListener(this);
	alwaysShowSwitch.setOnClickListener(this);
	// Each spinner listener rewrites both its position key and its string key together and calls
	// commit, which saves synchronously, so the two keys stay in step.
	strobSpinner.setOnItemSelectedListener(
			
				new AdapterView.OnItemSelectedListener() 
			{
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
					{
						
						editor.remove("Strob");
						editor.remove("StrobSpeed");
						editor.putInt("Strob",strobSpinner.getSelectedItemPosition());
						editor.putString("StrobSpeed",strobSpinner.getSelectedItem().toString());
						editor.commit();
					}
				

					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
			});
	
	// The delay listener does the same for "Delay" and "DelayValue". For example, choosing
	// position 0 stores 0 and "500".
	delaySpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() 
			{
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
					{
						editor.remove("Delay");
						editor.remove("DelayValue");
						editor.putInt("Delay",delaySpinner.getSelectedItemPosition());
						editor.putString("DelayValue",delaySpinner.getSelectedItem().toString());
						editor.commit();
					}
				

					public void onNothingSelected(AdapterView<?> arg0) 
					{
					}
			});
				
	    // The menu duration listener keeps "MenuDuration" and "MenuDurationValue" together.
	    // Position 2 stores 2 and "3000".
	    menuDurationSpinner.setOnItemSelectedListener(
	    	new AdapterView.OnItemSelectedListener()
			{
		
			    public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			    	 editor.remove("MenuDuration");
					 editor.remove("MenuDurationValue");
					 editor.putInt("MenuDuration",menuDurationSpinner.getSelectedItemPosition());
					 editor.putString("MenuDurationValue",menuDurationSpinner.getSelectedItem().toString());
					 editor.commit();
			    }
			 
			
			    public void onNothingSelected(AdapterView<?> arg0) {
			    }
			});
	    
	    
	    // The menu time listener keeps "MenuTime" and "MenuTimeValue" together, using the same 500
	    // to 3000 list as the delay spinner.
	    menuTimeSpinner.setOnItemSelectedListener(
	    	new AdapterView.OnItemSelectedListener()
			{
			    public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			    	editor.remove("MenuTime");
					editor.remove("MenuTimeValue");
					editor.putInt("MenuTime",menuTimeSpinner.getSelectedItemPosition());
					editor.putString("MenuTimeValue",menuTimeSpinner.getSelectedItem().toString());
					editor.commit();		
			    }
			    
			
			    public void onNothingSelected(AdapterView<?> arg0) {
			    }
			});
  }



	@Override
	public void onClick(View v) {
		
		// A fresh editor for every click. It is assigned to the field, so later spinner changes
		// commit through it as well.
		editor=settingsValues.edit();
		if(v==proximitySwitch)
		{
			editor.remove("Proximity");
			editor.putBoolean("Proximity",proximitySwitch.isChecked());	
			
			// Each switch branch stages the switch's new checked state, then calls AdHelper with
			// the action name "Click". The staged value is only written by the apply at the end of
			// the method.
			AdHelper.getInstance(Settings.this).showInterstitalForActionName("Click");
	     
		}
		
		else if(v==shakeSwitch)
		{
			editor.remove("Shake");
			editor.putBoolean("Shake",shakeSwitch.isChecked());
			
			AdHelper.getInstance(Settings.this).showInterstitalForActionName("Click");
		}
		else if(v==flashlightSwitch)
		{
			editor.remove("Flashlight");
			editor.putBoolean("Flashlight",flashlightSwitch.isChecked());
				
			AdHelper.getInstance(Settings.this).showInterstitalForActionName("Click");
		}
		else if(v==batteryStatus)
		{
			editor.remove("BatteryStatus");
			editor.putBoolean("BatteryStatus", batteryStatus.isChecked());		
			
			AdHelper.getInstance(Settings.this).showInterstitalForActionName("Click");
		}
		else if(v==alwaysShowSwitch){
			editor.remove("AlwaysShowTutorial");
			editor.putBoolean("AlwaysShowTutorial", alwaysShowSwitch.isChecked());			

			AdHelper.getInstance(Settings.this).showInterstitalForActionName("Click");
		}
		// This runs for any clicked view. If none of the branches matched, nothing new is written.
		editor.apply();
	}
	
	@Override
    public void onBackPressed()
    {

    // Both branches call super.onBackPressed, so the screen closes whatever boolean AdHelper
    // returns. The call is made only for its effect inside AdHelper.
    if(AdHelper.getInstance(this).showInterstitalForActionName("Settings"))
    {
        super.onBackPressed();
    }

    else
    {
        super.onBackPressed();

    }

    }
		
		
}
