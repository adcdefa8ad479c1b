/*
 * Starts and finishes Android activities with paired enter and exit transition animations, offered
 * as push/pop, modal present/dismiss and fade variants. Each public method passes its pair of
 * animations to gotoActivity or returnBack. Both of those first check the shared static flag
 * isSceneTranslating and do nothing while it is set. startAnimating sets the flag and starts a
 * GTimer that clears it on its first tick, so a second navigation request arriving in that window,
 * such as a double tap, is dropped. parserAnimRes turns each ETransformAnimation into an anim
 * resource id for overridePendingTransition.
 */
package com.lanlaren.wisecity.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlaren.wisecity.R;

public class AnimationHelper
{
	
	/**
	 * Named transitions that parserAnimRes maps to anim resources; eAnimHold has no resource of
	 * its own and comes out as -1.
	 */
	public enum ETransformAnimation
	{
		eAnimSlideInLeft,
		eAnimSlideOutLeft,
		eAnimSlideInRight,
		eAnimSlideOutRight,
		eAnimSlideInDown,
		eAnimSlideOutDown,
		eAnimFadeIn,
		eAnimFadeOut,
		eAnimHold
    }
	
	/**
	 * Set by startAnimating and cleared by its timer callback; while it is true, gotoActivity,
	 * gotoActivity2 and returnBack return at once without navigating. It is public and static, so
	 * it can also be read or reset from outside this class.
	 */
	public static boolean isSceneTranslating = false;
	
	public static void pushActivity(Activity src, Class<?> dst)
    {
    	gotoActivity(src, dst, 0, null, ETransformAnimation.eAnimSlideInRight, ETransformAnimation.eAnimSlideOutLeft);
    }
    
    public static void pushActivity(Activity src, Class<?> dst, Bundle bd)
    {
    	gotoActivity(src, dst, 0, bd, ETransformAnimation.eAnimSlideInRight, ETransformAnimation.eAnimSlideOutLeft);
    }
    
    /**
     * Reverse of pushActivity: the returning screen slides in from the left while the current one
     * slides out to the right.
     */
    public static void popActivity(Activity src)
    {
    	returnBack(src, ETransformAnimation.eAnimSlideInLeft, ETransformAnimation.eAnimSlideOutRight);
    }
    
    public static void presentModalActivity(Activity src, Class<?> dst)
    {
    	gotoActivity(src, dst, 0, null, ETransformAnimation.eAnimSlideInDown, ETransformAnimation.eAnimHold);
    }
    
    public static void presentModalActivity(Activity src, Class<?> dst, Bundle bd)
    {
    	gotoActivity(src, dst, 0, bd, ETransformAnimation.eAnimSlideInDown, ETransformAnimation.eAnimHold);
    }
    
    /**
     * Pairs with presentModalActivity: the current activity slides down and out while the one
     * beneath it uses eAnimHold.
     */
    public static void dismissModalActivity(Activity src)
    {
    	returnBack(src, ETransformAnimation.eAnimHold, ETransformAnimation.eAnimSlideOutDown);
    }
    
    public static void fadeInActivity(Activity src, Class<?> dst)
    {
    	gotoActivity(src, dst, 0, null, ETransformAnimation.eAnimFadeIn, ETransformAnimation.eAnimHold);
    }
    
    public static void fadeInActivity(Activity src, Class<?> dst, Bundle bd)
    {
    	gotoActivity(src, dst, 0, bd, ETransformAnimation.eAnimFadeIn, ETransformAnimation.eAnimHold);
    }
    
    public static void fadeOutActivity(Activity src)
    {
    	returnBack(src, ETransformAnimation.eAnimHold, ETransformAnimation.eAnimFadeOut);
    }
    
    /**
     * Every caller in this class passes requestCode 0, so the startActivity branch runs; a
     * non-zero code would go through startActivityForResult so that src receives a result.
     */
    private static void gotoActivity(Activity src, Class<?> dst, 
    		int requestCode,
    		Bundle bd,
            ETransformAnimation enterAnim,
            ETransformAnimation exitAnim)
    {
    	if (isSceneTranslating)
    	{
    		return;
    	}
    	
    	startAnimating();
        Intent intent = new Intent(src, dst);
        if (bd != null)
        {
        	intent.putExtras(bd);
        }
        if (requestCode != 0)
        {
        	src.startActivityForResult(intent, requestCode);
        }
        else
        {
        	src.startActivity(intent);
        }
        // Called directly after startActivity so the platform applies these animations to the
        // transition just started instead of its default one.
        src.overridePendingTransition(parserAnimRes(enterAnim), parserAnimRes(exitAnim));
    }
    
    /**
     * Same guard and launch steps as gotoActivity, but it never calls overridePendingTransition,
     * so enterAnim and exitAnim have no effect and the platform's default transition is used.
     */
    protected static void gotoActivity2(Activity src, Class<?> dst, 
            int requestCode,
            Bundle bd,
            ETransformAnimation enterAnim,
            ETransformAnimation exitAnim)
    {
        if (isSceneTranslating)
        {
            return;
        }
        
        startAnimating();
        Intent intent = new Intent(src, dst);
        if (bd != null)
        {
            intent.putExtras(bd);
        }
        if (requestCode != 0)
        {
            src.startActivityForResult(intent, requestCode);
        }
        else
        {
            src.startActivity(intent);
        }
    }
    
    private static void returnBack(Activity src, ETransformAnimation enterAnim, ETransformAnimation exitAnim)
    {
    	if (isSceneTranslating)
    	{
    		return;
    	}
    	
    	startAnimating();
    	src.finish();
    	// Called right after finish so the closing transition uses these animations.
    	src.overridePendingTransition(parserAnimRes(enterAnim), parserAnimRes(exitAnim));
    }
    
    private static void startAnimating()
    {
    	isSceneTranslating = true;
    	// The callback stops its own timer before clearing the flag, so each navigation clears the
    	// flag once.
    	GTimer gTimer = new GTimer(new GTimer.CallBack()
		{	
			@Override
			public void timeTicked(final GTimer srcTimer)
			{
				srcTimer.stopTimer();
				isSceneTranslating = false;
			}
		});
    	// The 0.25f argument sets how long the lock lasts before the first tick; navigation
    	// requests made before then are ignored.
    	gTimer.startTimer(0.25f);
    }
    
    private static int parserAnimRes(ETransformAnimation animIndex)
    {
    	// -1 remains the result for eAnimHold, whose case body is empty.
    	int animRes = -1;
    	
        switch (animIndex) {
		case eAnimSlideInLeft:
		{
			animRes = android.R.anim.slide_in_left;
		}
			break;
		case eAnimSlideOutLeft:
		{
			animRes = R.anim.slide_out_left;
		}
			break;
		case eAnimSlideInRight:
		{
			animRes = R.anim.slide_in_right;
		}
			break;
		case eAnimSlideOutRight:
		{
			animRes = android.R.anim.slide_out_right;
		}
			break;
		case eAnimSlideInDown:
		{
			animRes = R.anim.slide_in_down;
		}
			break;
		case eAnimSlideOutDown:
		{
			animRes = R.anim.slide_out_down;
		}
			break;
		case eAnimFadeIn:
		{
			animRes = android.R.anim.fade_in;
		}
			break;
		case eAnimFadeOut:
		{
			animRes = android.R.anim.fade_out;
		}
			break;
		case eAnimHold:
		{
			
		}
			break;							
		}
    	return animRes;
    }
}
