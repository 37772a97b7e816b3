/*
 * Draws a rotary knob from a background image and a rotor bitmap, and turns touch drags into a
 * rotation clamped to -150..150 degrees, reported to a listener as a percentage from 0 to 100.
 * init must run first: it stores the size used to normalise touches and creates ivRotor, which
 * setRotorPosAngle needs. onTouchEvent sends DOWN to onDown, which records the starting touch
 * angle, and MOVE to onMove. onMove adds the change in angle to mCurrentAngle, clamps it, rotates
 * the rotor and notifies the listener. setRotorPercentage sets the angle directly from code.
 */
package ellarix.you.music.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class RoundKnobButton extends RelativeLayout {

    private ImageView ivRotor;

    /**
     * Touch angle seen on the previous event, in degrees; onMove measures each change against it.
     */
    private float mLastTouchAngle;
    private float mAngleDown;
    private float mAngleUp;

    /**
     * Knob rotation in degrees, from -150 to 150; 0 is the centre, which is 50 percent.
     */
    private float mCurrentAngle;

    private int m_nWidth = 0;
    private int m_nHeight = 0;

    private Bitmap bmpRotorOn;

    private RoundKnobButtonListener m_listener;

    public void setOnChangedListener(RoundKnobButtonListener listener) {
        m_listener = listener;
    }

    public RoundKnobButton(Context context) {
        super(context);
    }

    public RoundKnobButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundKnobButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(Context ctx, int nBack, int nRotorOn, int nRotorOff, int w, int h) {

        m_nWidth = w;
        m_nHeight = h;

        // setup background
        ImageView ivBack = new ImageView(ctx);
        ivBack.setImageResource(nBack);
        LayoutParams lp_ivBack =
                new LayoutParams(w, h);
        lp_ivBack.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(ivBack, lp_ivBack);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Keeps the decoded bitmap at its pixel size with no density scaling, so the scale factors
        // below use its true dimensions.
        opt.inScaled = false; // this is imporant!!!
        // setup rotor default
        Bitmap srcon = BitmapFactory.decodeResource(ctx.getResources(),
                nRotorOn, opt);
        BitmapFactory.decodeResource(ctx.getResources(),
                nRotorOff, opt);
        // scale bitmaps
        float scaleWidth = ((float) w) / srcon.getWidth();
        float scaleHeight = ((float) h) / srcon.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        bmpRotorOn = Bitmap.createBitmap(srcon, 0, 0, srcon.getWidth(),
                srcon.getHeight(), matrix, true);
        // create and set the image view
        ivRotor = new ImageView(ctx);
        ivRotor.setImageBitmap(bmpRotorOn);
        LayoutParams lp_ivKnob =
                new LayoutParams(w, h);
        lp_ivKnob.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(ivRotor, lp_ivKnob);
    }

    /**
     * Takes a point normalised to 0..1 and returns its angle in degrees about the centre (0.5,
     * 0.5). Since callers pass 1-nx and 1-ny, the top centre gives 0, the right edge gives 90, the
     * left edge gives -90 and the bottom gives -180, so angles grow clockwise.
     */
    private float cartesianToPolar(float x, float y) {
        return (float) -Math.toDegrees(Math.atan2(x - 0.5f, y - 0.5f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Stays true for every other action, so the view keeps receiving the rest of the gesture.
        boolean res = true;

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops a parent container from taking over the drag; UP or CANCEL lifts this again.
            getParent().requestDisallowInterceptTouchEvent(true);
            res = onDown(e);
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            res = onMove(e);
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        return res;
    }

    public boolean onDown(MotionEvent e) {

        // get the touch position
        float posx = e.getX();
        float posy = e.getY();

        // get the view size
        float width = m_nWidth;
        float height = m_nHeight;

        // set the touch angle
        float nx = posx / width;
        float ny = posy / height;
        // Normalises by the size passed to init, not by the measured size of the view.
        mAngleDown = cartesianToPolar(1 - nx, 1 - ny);
        mLastTouchAngle = mAngleDown;

        return true;
    }

    private void setRotorPosAngle(float deg) {

        // Expects 0..360. Values strictly between 150 and 210, the dead zone at the bottom, leave
        // the rotor unchanged. Values above 180 become negative for the matrix, so 300 becomes
        // -60.
        if (deg <= 150 || deg >= 210) {
            // show on knob
            if (deg > 180) {
                deg -= 360;
            }
            // rotate the rotor image
            Matrix matrix = new Matrix();
            // setImageMatrix only takes effect when the scale type is MATRIX.
            ivRotor.setScaleType(ImageView.ScaleType.MATRIX);   //required
            matrix.postRotate(deg, m_nWidth / 2, m_nHeight / 2);
            ivRotor.setImageMatrix(matrix);
        }
    }

    public void setRotorPercentage(int n) {
        // Maps 0..100 onto -150..150: 0 gives -150, which is stored and then wrapped to 210; 50
        // gives 0; 100 gives 150. mCurrentAngle keeps the value before wrapping and is not clamped
        // here.
        int nDegree = n * 3 - 150;
        mCurrentAngle = nDegree;
        if (nDegree < 0) {
            nDegree += 360;
        }
        setRotorPosAngle(nDegree);

        if (m_listener != null) {
            m_listener.onRotate(getRotorPercentage());
        }
    }

    public int getRotorPercentage() {
        // Inverts the mapping with truncation, so an angle of -60 gives 30. The clamp keeps
        // results inside 0..100 even if setRotorPercentage stored an out-of-range angle.
        int nPercentage = (int) ((mCurrentAngle + 150) / 3);
        if (nPercentage < 0) {
            nPercentage = 0;
        }
        if (nPercentage > 100) {
            nPercentage = 100;
        }
        return nPercentage;
    }

    public boolean onMove(MotionEvent e) {

        // get the touch position
        float posx = e.getX();
        float posy = e.getY();

        // get the view size
        float width = m_nWidth;
        float height = m_nHeight;

        // set the touch angle
        float nx = posx / width;
        float ny = posy / height;
        float rotDegrees = cartesianToPolar(1 - nx, 1 - ny);

        boolean propagate = false;

        // A NaN angle comes only from a NaN coordinate, such as 0/0 when the size is zero; such
        // events are reported as unhandled.
        if (!Float.isNaN(rotDegrees)) {
            // touch a new angle
            float diffAngle = rotDegrees - mLastTouchAngle;

            // Unwraps crossings of the ±180 seam: going from 170 to -170 gives -340, which becomes
            // +20, so the knob keeps turning the same way.
            if (diffAngle > 180f)
                diffAngle -= 360;
            else if (diffAngle < -180f)
                diffAngle += 360;

            // update the last touch angle
            mLastTouchAngle = rotDegrees;

            // update the current rotation angle
            mCurrentAngle += diffAngle;

            // Clamping here means that dragging past an end stops the knob, and turning back moves
            // it at once.
            if (mCurrentAngle > 150) {
                mCurrentAngle = 150;
            }

            if (mCurrentAngle < -150) {
                mCurrentAngle = -150;
            }

            // get the rotor position value
            float nRotorPos = mCurrentAngle;

            // fix angles
            if (nRotorPos < 0) nRotorPos += 360;

            // Before this call, negative angles were wrapped into setRotorPosAngle's 0..360 range,
            // so -60 becomes 300.
            setRotorPosAngle(nRotorPos);

            // Fires on every move, even when the clamped angle has not changed.
            if (m_listener != null) {
                m_listener.onRotate(getRotorPercentage());
            }

            propagate = true;

        } else {
            propagate = false;
        }

        return propagate;
    }

    public interface RoundKnobButtonListener {
        public void onRotate(int percentage);
    }
}
