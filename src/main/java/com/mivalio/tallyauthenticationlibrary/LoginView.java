package com.mivalio.tallyauthenticationlibrary;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Responsible for creating the login view
 */
final class LoginView 
{
	/**
	 * These hold portrait-oriented sizes for the current build. createButton reads screenHeight,
	 * so they must be set before any view is created.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static final LoginEventListener clickListener = UiHelper.getClickListener();

	/**
	 * Creates the login view
	 * @return the desired view
	 */
	public static ScrollView createLoginView() 
	{
		Activity activity = UiHelper.getActivity();
		// Metrics come back swapped in landscape, so they are swapped back to keep sizes
		// portrait-based. For example, 1920x1080 landscape gives screenWidth 1080 and screenHeight
		// 1920. Fields are then 756 x 153 (0.7 x 1080 and 0.08 x 1920, truncated) and the logo is
		// 756 x 230.
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = UiHelper.getScreenWidth();
			screenHeight = UiHelper.getScreenHeight();
		} else {
			screenWidth = UiHelper.getScreenHeight();
			screenHeight = UiHelper.getScreenWidth();
		}
		
		//creating parent scroll view
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setBackgroundColor(Color.WHITE);
        // The ids are 0 for the scroll view, 1 for the username, 2 for the password and 3 for
        // submit. clearPasswordField finds the password field by id 2, so these values must stay
        // distinct and unchanged.
        scrollView.setId(0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
        		FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        scrollView.setLayoutParams(layoutParams);
        scrollView.setOnTouchListener(UiHelper.getClickListener());
        
        //linear layout which holds all the views
        LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The same params object is shared with the scroll view, so changing it affects both.
		linearLayout.setLayoutParams(layoutParams);
		
		//creating views
		ImageView logo = createImage("com/mivalio/tallyauthenticationlibrary/tallylogo.png", (int)(0.7 * screenWidth), 
        		(int)(0.12 * screenHeight));
		// The image paths are classpath resources read through the activity's class loader. A
		// missing file leaves an empty view of the given size.
		EditText userNameField = createInputField((byte) 1, (int)(0.7 * screenWidth), 
        		(int)(0.08 * screenHeight));
		EditText passwordField = createInputField((byte) 2, (int)(0.7 * screenWidth), 
				(int)(0.08 * screenHeight));
		Button submitButton = createButton("Submit", 3, (int)(0.7 * screenWidth), 
        		(int)(0.08 * screenHeight));
		
		//the view inside which the online/offline mode icons and texts will be added.
		LinearLayout modeLayout = new LinearLayout(UiHelper.getActivity());
		LinearLayout.LayoutParams modeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		modeLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// The top margin is 4% of the portrait height.
		modeLayoutParams.setMargins(0, (int)(0.04 * screenHeight), 0, 0);
		modeLayout.setLayoutParams(modeLayoutParams);
		
		ImageView modeImage;
		TextView modeLabel;
		// The mode is read once here, so the label does not change if the mode changes after the
		// view is built.
		boolean onlineMode = TallyLoginInterface.getOnlineMode();
		if(onlineMode) 
		{
			modeImage = LoginView.createImage("com/mivalio/tallyauthenticationlibrary/onlinemode.png", 
					(int)(0.05 * screenWidth), (int)(0.03 * screenHeight));
			// The leading spaces keep the text apart from the icon.
			modeLabel = createLabel("  You are in online mode.");
		} 
		else 
		{
			modeImage = LoginView.createImage("com/mivalio/tallyauthenticationlibrary/offlinemode.png", 
					(int)(0.05 * screenWidth), (int)(0.03 * screenHeight));
			modeLabel = createLabel("  You are in offline mode.");
		}
        modeLayout.addView(modeImage);
        modeLayout.addView(modeLabel);
		
		//adding views to linear layout
		linearLayout.addView(logo);
		linearLayout.addView(userNameField);
		linearLayout.addView(passwordField);
		linearLayout.addView(submitButton);
		linearLayout.addView(modeLayout);
		
		//adding linear layout to parent scroll view
        scrollView.addView(linearLayout);
        
        return scrollView;
	}

	/**
	 * Creates a text label
	 * @param text the label text
	 * @return text view object
	 */
	private static TextView createLabel(String text) 
	{
		TextView textView = new TextView(UiHelper.getActivity());
		textView.setText(text);
		return textView;
	}

	/**
	 * Creates username and password fields
	 * @param fieldType 1 for the username field, 2 for the password field
	 * @param height the height of the field
	 * @param width the width of the field
	 * @return the desired field component
	 */
	private static EditText createInputField(byte fieldType, int width, int height) 
	{
		EditText inputField = new EditText(UiHelper.getActivity());
		LinearLayout.LayoutParams inputFieldLayoutParams = new LinearLayout.LayoutParams(width, height);
		inputFieldLayoutParams.gravity = Gravity.CENTER;
		inputField.setGravity(Gravity.BOTTOM);
		inputField.setLayoutParams(inputFieldLayoutParams);
		inputField.setTag("VIEW_TYPE_EDITTEXT");
		
		// Any other fieldType gives a plain field with no hint, no id and no editor action
		// listener.
		if(fieldType == 1) 
		{
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			inputField.setHint("Tally.NET ID");
			inputField.setId(1);
		} 
		else if(fieldType == 2) 
		{
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// The transformation masks the characters on screen. The input type alone sets only
			// the keyboard variation.
			inputField.setTransformationMethod(new PasswordTransformationMethod());
			inputField.setHint("Password");
			inputField.setId(2);
			// Only the password field forwards keyboard actions such as done or enter to the
			// shared listener.
			inputField.setOnEditorActionListener(clickListener);
		}
		
		// The cursor is shown only while the field has focus.
		inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				EditText editText = (EditText)v;
				if(hasFocus) {
					editText.setCursorVisible(true);
				} 
				else {
					editText.setCursorVisible(false);
				}
			}
		});
		return inputField;
	}

	/**
	 * Creates an image view
	 * @param fileName the file name of the desired image file
	 * @param height the height of the image
	 * @param width the width of the image
	 * @return the desired {@link ImageView} object
	 */
	private static ImageView createImage(String fileName, int width, int height) 
	{
		ImageView imageView = new ImageView(UiHelper.getActivity());
		LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(width, height);
		imageViewLayoutParams.gravity = Gravity.CENTER;
		imageView.setLayoutParams(imageViewLayoutParams);
		Bitmap bitmap;
		
		//open the image from inside jar
		InputStream is = UiHelper.getActivity().getClassLoader().getResourceAsStream(fileName);
		// A missing resource or an undecodable image leaves the view blank but still sized.
		if(is != null) {
			bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch(Exception e) {
			}
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
		return imageView;
	}

	/**
	 * Creates a custom button
	 * @param text the text to be displayed on the button
	 * @param buttonId the id of the button
	 * @param width the width of the button
	 * @param height the height of the button
	 * @return the desired {@link Button} object
	 */
	private static Button createButton(String text, int buttonId, int width, int height) 
	{
		Button button = new Button(UiHelper.getActivity());
		button.setText(text);
    	button.setOnClickListener(clickListener);
    	button.setId(buttonId);
    	LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(width, height);
    	// The margin puts 4% of the portrait height between the button and the password field.
    	buttonLayoutParams.setMargins(0, (int)(0.04 * screenHeight), 0, 0);
    	buttonLayoutParams.gravity = Gravity.CENTER;
    	button.setLayoutParams(buttonLayoutParams);
    	return button;
	}
}
