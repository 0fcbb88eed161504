/*
 * Implements an on-screen joystick: this view is the round pad, and a separately supplied
 * ImageView is the thumb it moves with setX/setY. Once the view is laid out, it records the pad
 * radius and the centred thumb's top-left corner. After that, each drag places the thumb, clamped
 * onto the circle, and turns its offset into X and Y values with 128 as centre. Release re-centres
 * X, and re-centres Y too when recover is set. Values can also be set in code, which moves the
 * thumb to match.
 */
package com.weltelix.myapplication;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ControllerView extends View {
    private ImageView steer;
    private static String TAG = "ControllerView";

    //坐标是否需要恢复原来的位置
    private boolean recover = false;

    //是否允许移动坐标
    private boolean enableTouch = true;

    /**
     * Zero until measured; storageOriginPosition fills the geometry fields only while both are
     * still below 1.
     */
    int steerWidth = 0;
    int controllerWidth = 0;

    float steerOriginX = 0;
    float steerOriginY = 0;

    /**
     * How far the thumb's top-left corner may travel from steerOriginX/Y; radiusSquare is compared
     * against each move.
     */
    float radiusSquare = 0;
    float radius = 0;

    /**
     * Last stick values with 128 as centre; edge positions compute to 0, 256 or 257, so read them
     * through the clamping getters.
     */
    int steerXPosition = 128;
    int steerYPosition = 128;

    public ControllerView(Context context) {
        super(context);
    }

    public ControllerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Returns true even when touch is disabled, so the view consumes the gesture and keeps getting
     * MOVE and UP after DOWN. Adding getX()/getY() puts the view-local touch point in the same
     * space as steerOriginX/Y, which are also built from getX()/getY().
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableTouch){
            return true;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (steer != null){
                    storageOriginPosition();
                    moveTo(getX() + event.getX(), getY() + event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (steer != null){
                    restorePosition();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (steer != null){
                    moveTo(getX() + event.getX(), getY() + event.getY());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void storageOriginPosition(){
        // Both widths are set together, so once measured this block is skipped; before layout
        // getWidth() is 0 and capture is retried on the next call. Height is taken to equal width.
        // Example: a 300 px pad with a 100 px thumb gives radius 100, and the centred thumb's
        // top-left is 100 px right of and below the pad's.
        if (controllerWidth < 1 && steerWidth < 1){
            this.controllerWidth = getWidth();
            this.steerWidth = steer.getWidth();
            this.radius = (controllerWidth - steerWidth)/2;
            this.radiusSquare = radius * radius;
            this.steerOriginX = this.getX() + radius; //摇杆居中时的左上角坐标
            this.steerOriginY = this.getY() + radius; //摇杆居中时的左上角坐标
        }
    }

    private void moveTo(float x, float y){
        // Nothing moves until geometry is measured and the pad is wider than the thumb.
        if (radius < 0.01 || radiusSquare < 0.01){
            return;
        }
        // xSquare and ySquare hold the touch point's offset from the centred thumb's middle;
        // steerWidth/2 is integer division.
        double xSquare = x - steerOriginX - steerWidth/2;
        double ySquare = y - steerOriginY - steerWidth/2;
        //在圆形内
        if (xSquare * xSquare + ySquare * ySquare <= radiusSquare){
            // Inside the circle the thumb is centred on the finger.
            steer.setX(x - steerWidth/2);
            steer.setY(y - steerWidth/2);
        } else {
            // Offsets within 0.1 of an axis snap straight to that axis, so the slope below never
            // divides by a near-zero xSquare.
            if (Math.abs(xSquare) <0.1){//垂直移动
                if (ySquare < 0){
                    steer.setX(steerOriginX);
                    steer.setY(steerOriginY - radius);
                }else {
                    steer.setX(steerOriginX);
                    steer.setY(steerOriginY + radius);
                }
            } else if (Math.abs(ySquare) < 0.1){//水平移动
                if (xSquare < 0){
                    steer.setX(steerOriginX - radius);
                    steer.setY(steerOriginY);
                }else {
                    steer.setX(steerOriginX + radius);
                    steer.setY(steerOriginY);
                }

            } else {

                //斜率，把摇杆限制在圆周上
                double k = ySquare/xSquare;

                // Projects onto the circle along the touch direction, and the offset signs pick
                // the quadrant; e.g. offset (30, 40) with radius 10 gives k 4/3, newX 6, newY 8.
                float newX = (float) (radius / Math.sqrt(1+k*k));
                float newY = (float) (newX * Math.abs(k));

                if (xSquare < 0){
                    steer.setX(steerOriginX - newX);
                } else {
                    steer.setX(steerOriginX + newX);
                }

                if (ySquare < 0){
                    steer.setY(steerOriginY - newY);
                } else {
                    steer.setY(steerOriginY + newY);
                }
            }
        }
        // X runs from 0 at the left edge through 128 at centre to 256 at the right. Y is flipped,
        // running from 257 at the top to 1 at the bottom, so pushing up raises it.
        steerXPosition = (int)(128 * (steer.getX() - steerOriginX + radius)/radius);
        steerYPosition = (int)(257 - 128 * (steer.getY() - steerOriginY + radius)/radius);
    }

    /**
     * Always re-centres X. Y returns to centre only when recover is true; otherwise the thumb
     * keeps its height and steerYPosition keeps its last value.
     */
    public void restorePosition(){
        storageOriginPosition();
        steerXPosition = 128;
        if (recover){
            steer.setX(steerOriginX);
            steer.setY(steerOriginY);
            steerYPosition = 128;
        } else {
            steer.setX(steerOriginX);
        }
    }

    /**
     * Stores the thumb and tries to capture geometry; before layout the widths are still 0, so
     * capture waits for the first touch or restore.
     */
    public void setSteer(ImageView steer, ControllerViewPosition position){
        this.steer = steer;
        storageOriginPosition();
    }

    public void setSteer(ImageView steer){
        this.steer = steer;
        storageOriginPosition();
    }

    public void setRecover(boolean recover){
        this.recover = recover;
    }

    /**
     * Needs steer and measured geometry. Screen y grows downward, so Up parks the thumb at the
     * bottom edge with Y value 1 and Down at the top with 255. Left and Right set X to 1 and 255,
     * and any other value changes nothing.
     */
    public void setInitialPosition(ControllerViewPosition position){
        if ( position == ControllerViewPosition.Up){
            steer.setX(steerOriginX);
            steer.setY(steerOriginY + radius); //坐标系是y轴朝下
            steerXPosition = 128;
            steerYPosition = 1;
            Log.i(TAG, "setInitialPosition Up setY "+(steerOriginY + radius));
        } else if ( position == ControllerViewPosition.Down){
            steer.setX(steerOriginX);
            steer.setY(steerOriginY - radius);
            steerXPosition = 128;
            steerYPosition = 255;
            Log.i(TAG, "setInitialPosition Down setY "+(steerOriginY - radius));
        } else if (position == ControllerViewPosition.Left){
            steer.setX(steerOriginX - radius);
            steer.setY(steerOriginY);
            steerXPosition = 1;
            steerYPosition = 128;
        } else if (position == ControllerViewPosition.Right){
            steer.setX(steerOriginX + radius);
            steer.setY(steerOriginY);
            steerXPosition = 255;
            steerYPosition = 128;
        }
    }

    //steerXPosition:1-255 128居中
    public void setSteerXPosition(int steerPosition){
        // Inverse of the X mapping in moveTo; with radius 100, 128 lands on steerOriginX and 1
        // about 99 px left of it. The value is stored unclamped.
        float x;
        x = steerPosition*radius/128 - radius + steerOriginX;
        steer.setX(x);
        steerXPosition = steerPosition;
    }

    //steerYPosition:1-255 128居中
    public void setSteerYPosition(int steerPosition){
        // Inverse of the flipped Y mapping: 1 puts the thumb at steerOriginY + radius (bottom),
        // 129 exactly at centre, and 255 near the top.
        float y;
        y = (257 - steerPosition)*radius/128 - radius + steerOriginY;
        steer.setY(y);
        steerYPosition = steerPosition;
    }

    /**
     * Clamps the stored value into 1..255.
     */
    public int getSteerXPosition(){
        if (steerXPosition < 1 ){
            return 1;
        }
        if (steerXPosition > 255){
            return 255;
        }
        return steerXPosition;
    }

    public int getSteerYPosition(){
        if (steerYPosition < 1 ){
            return 1;
        }
        if (steerYPosition > 255){
            return 255;
        }
        return steerYPosition;
    }
}
