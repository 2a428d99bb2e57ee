/*
 * Compound avatar view that inflates a layout holding a placeholder image, a large image and a
 * text label, and switches visibility among them. setTitleName shows a name's first letter or
 * falls back to the placeholder. The setAvatar overloads take bytes, a content URI or a bitmap,
 * all end in the bitmap overload, and draw the image as a circle. Every constructor calls init, so
 * the three child fields are set before any setter runs.
 */
package org.velvaLin.smartphone.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.StrUtils;

public class NtAvatar extends LinearLayout {
	
	//Fields-----------------------------------------------------------------------------------------------------
	View mSmallImage;
	/**
	 * Large image holding the circular bitmap; getBigImage and avatar() both return this same
	 * view.
	 */
	ImageView mBigImage;
	/**
	 * Shows the upper-cased initial set through setTitleName.
	 */
	TextView mLabel;
	
	//Getters & Setters------------------------------------------------------------------------------------------
	public View getSmallImage() {
		return mSmallImage;
	}
	public ImageView getBigImage() {
		return mBigImage;
	}
	public TextView getLabel() {
		return mLabel;
	}
	
	//Constructors-----------------------------------------------------------------------------------------------
	public NtAvatar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public NtAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public NtAvatar(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Initializes the new instance of the avatar
	 */
	private void init(){
		inflate(getContext(), R.layout.view_avatar, this);
		mSmallImage = findViewById(R.id.view_avatar_smal_image);
		mBigImage = findViewById(R.id.view_avatar_big_image);
		mLabel = findViewById(R.id.view_avatar_label);
	}
	
	public void setTitleName(String titleName) {
		// Blank names give the placeholder. The initial is taken from the untrimmed string, so "
		// bob" yields a space; that is not a letter, so it also gives the placeholder.
		if (titleName != null && !titleName.trim().isEmpty())
		{
			String letter = titleName.substring(0, 1);
		
			// isAlpha uses Character.isLetter, so a non-Latin initial such as "é" is accepted and
			// shown as "É".
			if (StrUtils.isAlpha(letter))
			{
				setRealName(letter);
			}
			else
			{
				setDefault();
			}
		}
		else
		{
			setDefault();
		}
	}
	/**
	 * Sets the avatar to default
	 */
	public void setDefault(){
		mLabel.setVisibility(View.GONE);
        mBigImage.setVisibility(View.GONE);
        mSmallImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the given text, upper-cased, in the label
	 * @param name the text to show
	 */
	private void setRealName(String name){
		mLabel.setVisibility(View.VISIBLE);
        mBigImage.setVisibility(View.GONE);
        mSmallImage.setVisibility(View.GONE);
        
        name = name.toUpperCase();
        mLabel.setText(name);
	}
	
	/**
	 * Initializes the avatar using an array of bytes
	 * @param bytes the array of bytes
	 */
	public void setAvatar(byte[] bytes){
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // The image is decoded at a quarter of its width and height, so an 800 by 600 image
	    // becomes a 200 by 150 bitmap with sixteen times fewer pixels.
	    options.inSampleSize = 4;
	    
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        setAvatar(bitmap);
	}



	/**
	 * The bitmap to initialize the avatar
	 * @param bitmap the bitmap to show
	 */
	public void setAvatar(Bitmap bitmap)
	{
        // Visibility is switched first. If building the drawable runs out of memory, the catch
        // puts the placeholder back while the label stays hidden.
        mLabel.setVisibility(View.GONE);
        mBigImage.setVisibility(View.VISIBLE);
        mSmallImage.setVisibility(View.GONE);
        
        try
        {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // Clips the bitmap to a circle for the round avatar look.
            drawable.setCircular(true);
            mBigImage.setImageDrawable(drawable);
        }
        catch(OutOfMemoryError e)
        {
            mSmallImage.setVisibility(View.VISIBLE);
            mBigImage.setVisibility(View.GONE);
        }
	}
	
	/**
	 * The string representing the uri to create the bitmap.
	 * @param uri the image uri
	 */
	public void setAvatar(String uri) 
	{ 
        Uri myUri = Uri.parse(uri); 
        try 
        { 
            // Loads the full-size image with no sampling. On any failure, such as an unreadable
            // URI, the placeholder is shown and the big image hidden, and the label is left as it
            // was.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(TalkApplication.getInstance().getContentResolver(), myUri); 

            setAvatar(bitmap); 
        } 
        catch (Exception e) 
        { 
            mSmallImage.setVisibility(View.VISIBLE);
            mBigImage.setVisibility(View.GONE); 
        } 
	}

	public ImageView avatar() {
		return mBigImage;
	}
}
