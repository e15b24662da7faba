/*
 * Shows the privacy policy screen of the intro. The policy text comes from an HTML string resource
 * with clickable links, and the Get Started button stays disabled until the accept box is checked.
 * Pressing it records the acceptance on the host IntroActivity, starts the next intro activity and
 * finishes the host.
 */
package com.syriren.philips.airstudiopluslite.intro;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.philips.airstudiopluslite.R;

public class IntroAcceptPPFragment extends SherlockFragment 
{
    // Retained view objects
    private CheckBox checkBoxUserAccept;
	private Button btnGetStarted;
    
    /**
     * A newly built fragment has no arguments, so an empty Bundle is created and attached.
     */
    public static IntroAcceptPPFragment newInstance()
    {
    	IntroAcceptPPFragment introFragment = new IntroAcceptPPFragment();
    	
        Bundle args = introFragment.getArguments();
        if (args == null) 
        {
            args = new Bundle();
        }
        
        // No args for now
        introFragment.setArguments(args);
        
        return introFragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    View view = inflater.inflate(R.layout.fragment_intro_accept_ppolicy, container, false);

	    // Need to use Html to make sure links work
        TextView legalPPText = (TextView) view.findViewById(R.id.txtLegalPrivacyPolicyIntro);
        // Skipped if the layout lacks this view.
        if (legalPPText != null)
        {
        	legalPPText.setText(Html.fromHtml(getResources().getString(R.string.privacy_policy_intro_text)));
        	// Without a movement method the links in the HTML text would not respond to taps.
        	legalPPText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Pick up check boxes & button
        checkBoxUserAccept = (CheckBox) view.findViewById(R.id.checkbox_PrivacyPolicyUserAccept);
	    btnGetStarted = (Button) view.findViewById(R.id.btnGetStarted);

	    return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
	    // Each time the activity is created, the box is reset to unchecked and the button to
	    // disabled.
	    super.onActivityCreated(savedInstanceState);
	    
	    // Listen for button click
	    if((btnGetStarted != null) && (checkBoxUserAccept != null))
	    {
		    // User has not accepted yet (disable)
            btnGetStarted.setEnabled(false);
            // Called before the listener is attached, so this reset does not fire
            // onCheckedChanged.
            checkBoxUserAccept.setChecked(false);

		    // Setup click listener
	    	btnGetStarted.setOnClickListener(new View.OnClickListener() 
	        {
	          public void onClick(View v) 
	          {
	        	  // The cast assumes the host is an IntroActivity; a null activity means the click
	        	  // is ignored.
	        	  IntroActivity parent = (IntroActivity)getActivity();
	        	  if(parent != null) {
	        		  // Store that user accepted
	        		  parent.userDidAcceptPPolicy(); 

	        		  // Start activity
	        		  parent.startIntroNewOrExistingActivity();
	        		  
	        		  // Finish the intro wizard
	        		  parent.finish();
	        	  }
	          }
	         });
	    	
            // Attach listener callback to accept check box
            checkBoxUserAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The button's enabled state follows the box: checked enables it, unchecked
                    // disables it.
                    if(isChecked)
                    {
                    	if(btnGetStarted != null) btnGetStarted.setEnabled(true);
                    }
                    else
                    {
                    	btnGetStarted.setEnabled(false);
                    }
                }
            });
	    }
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
}
