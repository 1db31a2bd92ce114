/*
 * Shows a settings screen whose only setting is the UI language, chosen from five fixed culture
 * codes. onCreate resolves the shared AppContext and wires the selector. onResume binds the title
 * views and fills every text through updateTexts, which also fills the list the dialog adapter
 * reads. Picking a language updates the string table and the stored preference, refreshes the
 * texts, and pushes the code to several controllers' stores before confirming with a toast. Back
 * press returns to the home screen through the app controller and finishes with RESULT_OK.
 */
package com.cylavik.app.telecohub.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavik.app.telecohub.R;

import app.AppContext;

import app.core.HubUtils;

import app.lorlatra.AbsLorlaTraController;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity 
{
	
	// Application context
	private AppContext app;
	
	// UI text views
	private TextView titleView;
	private TextView langTitleView;
	private TextView langValueView;
	
	// UI language selector
	private String[] languages;
	/**
	 * Localized names shown in the dialog; entry i always names languages[i], so the dialog's
	 * which index can be used directly on languages.
	 */
	private List languageNames;
	
	
	private void setupLanguageSelector()
	{
		// Get language data
		langValueView = (TextView)findViewById(R.id.txt_settings_lang);
		// Input type 0 is InputType.TYPE_NULL, so the value view acts as a tap target rather than
		// an editable field.
		langValueView.setInputType(0);
		String langCode = app.getDataController().getLanguage();
		// The language code itself is the string key for its display name.
		langValueView.setText(app.getStrings().getString(langCode));
		// Supported language codes
		languages = new String[5];
		languages[0] = "it-IT";
		languages[1] = "en-GB";
		languages[2] = "fr-FR";
		languages[3] = "de-DE";
		languages[4] = "nl-NL";
		// language list
		languageNames = new ArrayList();
		// The adapter wraps languageNames itself, so the list is still empty here and gets filled
		// by updateTexts from onResume before the dialog can be opened.
		final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item_separator, languageNames);
		langValueView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this).setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The string table culture is switched first, so updateTexts and the toast
						// below already use the new language.
						app.getStrings().setCulture(languages[which]);
						app.getDataController().setLanguage(languages[which]);
						// updateTexts relies on titleView and langTitleView bound in onResume; it
						// also refills languageNames, so the next dialog lists the names in the
						// new language.
						updateTexts();
						// Each data object is acquired (or opened) before it gets the new language and is released
						// again afterwards, so the language is set between acquire and release.
						app.getHubController().getStore().acquire();
						// The two satellite stores are kept in locals so that setAppLanguage and
						// release below act on the same objects obtained here.
						AbsLorlaTraController autoSatController = app.getAutoSatController().getDataStore();
						AbsLorlaTraController portSatController = app.getPortSatController().getPreferences();
						app.getBatteryController().getDataController().acquire();
						app.getSolarController().getCache().open();
						// Set new language
						app.getHubController().getStore().setAppLang(languages[which]);
						autoSatController.setAppLanguage(languages[which]);
						portSatController.setAppLanguage(languages[which]);
						app.getBatteryController().getDataController().setLanguage(languages[which]);
						app.getSolarController().getCache().setLanguage(languages[which]);
						// Releases follow the order of the acquisitions above; the solar cache
						// pairs open with close instead of acquire with release.
						app.getHubController().getStore().release();
						autoSatController.release();
						portSatController.release();
						app.getBatteryController().getDataController().release();
						app.getSolarController().getCache().close();
						// message
						HubUtils.showToast(app.getStrings().getString("msg_cfg_lang"), SettingsActivity.this, Toast.LENGTH_SHORT);
						// hide selector
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});		
	}
	
	/**
	 * Reads every label from app.getStrings(), so it reflects whatever culture is current; it must
	 * run after onResume has bound titleView and langTitleView.
	 */
	private void updateTexts()
	{
		titleView.setText(app.getStrings().getString("txt_home_config"));
		langTitleView.setText(app.getStrings().getString("txt_cfg_lang_title"));
		langValueView.setText(app.getStrings().getString(app.getDataController().getLanguage()));
		// update language strings
		languageNames.clear();
		languageNames.add(app.getStrings().getString(languages[0]));
		languageNames.add(app.getStrings().getString(languages[1]));
		languageNames.add(app.getStrings().getString(languages[2]));
		languageNames.add(app.getStrings().getString(languages[3]));
		languageNames.add(app.getStrings().getString(languages[4]));
	}
	
	@Override
	public void onBackPressed() 
	{
		((AppContext)AppContext.getControllerProvider().getController()).showHome();
		// The result is set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Init layout
		setContentView(R.layout.activity_settings);
		// Application context
		app = (AppContext)AppContext.getControllerProvider().getController();
		// Only langValueView is bound at this point; the two title views are looked up in
		// onResume.
		setupLanguageSelector();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The title views are looked up on every resume, just before updateTexts uses them.
		titleView = (TextView)findViewById(R.id.txt_settings_title);
		langTitleView = (TextView)findViewById(R.id.txt_settings_lang_title);
		updateTexts();
	}

}
