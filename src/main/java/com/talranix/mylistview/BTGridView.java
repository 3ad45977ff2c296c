/*
 * GridView subclass whose only change is dropping move touch events, so the grid itself never
 * scrolls.
 */
package com.talranix.mylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**自定义 GridView
 * 
 * */
public class BTGridView extends GridView{
    
    public BTGridView(Context context){
    	super(context);
    	
    }
    
    public BTGridView(Context context,AttributeSet attrs){
        super(context, attrs);
    }
    
    public BTGridView(Context context,AttributeSet attrs,int defStyle){
    	super(context,attrs,defStyle);
    	
    }
    
   
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the move without passing it on, so no scroll starts; down and up
        // events still reach GridView and item taps keep working.
        if(ev.getAction() == MotionEvent.ACTION_MOVE) {
            //拦截滑动事件，禁止自身滚动
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
