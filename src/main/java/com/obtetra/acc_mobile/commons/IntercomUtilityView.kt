package com.obtetra.acc_mobile.commons

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.obtetra.acc_mobile.R

class IntercomUtilityView : ConstraintLayout {
    /** APIs  */
    /**
     *  Change Utility UI for intreacom.
     * @param state intercom state
     * @param isMicMuted current mic state
     */
    fun setState(state: LiveStreamUtilityView.IntercomControlState, isMicMuted: Boolean) {
        when (state) {
            LiveStreamUtilityView.IntercomControlState.STARTED -> {
                findViewById<ImageButton>(R.id.btn_intercom_mic).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btn_intercom_end).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btn_intercom_answer).visibility = INVISIBLE
            }
            LiveStreamUtilityView.IntercomControlState.PENDING -> {
                findViewById<ImageButton>(R.id.btn_intercom_mic).visibility = INVISIBLE
                findViewById<ImageButton>(R.id.btn_intercom_answer).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btn_intercom_end).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.view_mic_bar_container).visibility = INVISIBLE
            }
            else -> {
                findViewById<ImageButton>(R.id.btn_intercom_mic).visibility = INVISIBLE
                findViewById<ImageButton>(R.id.btn_intercom_answer).visibility = INVISIBLE
                findViewById<ImageButton>(R.id.btn_intercom_end).visibility = INVISIBLE
                findViewById<ConstraintLayout>(R.id.view_mic_bar_container).visibility = INVISIBLE
            }
        }
        // Runs after the state switch. In the muted case it hides the level bars again, including
        // after STARTED, which leaves their visibility untouched.
        if(isMicMuted) setMuted() else setUnmute()
    }

    /** APIs  */
    /**
     * Set intercom as mute.
     */
    fun setMuted() {
        findViewById<ImageButton>(R.id.btn_intercom_mic).isSelected = true
        findViewById<ConstraintLayout>(R.id.view_mic_bar_container).visibility = View.INVISIBLE
    }

    /** APIs  */
    /**
     * Set intercom as unmute.
     */
    fun setUnmute() {
        findViewById<ImageButton>(R.id.btn_intercom_mic).isSelected = false
    }

    // ---------------------------------------------------
    // Private members
    // ---------------------------------------------------
    private var mContext: Context? = null
    /**
     * Counts down two minutes, ticking every 400 ms. The progress bar shows the milliseconds
     * remaining against a max of the same 120000, so it drains from full to empty.
     */
    private val mTimer = object  :CountDownTimer(120000,400) {
        override fun onTick(millisUntilFinished: Long) {
            findViewById<ProgressBar>(R.id.timer_progress).progress = millisUntilFinished.toInt()
        }

        override fun onFinish() {
            findViewById<ProgressBar>(R.id.timer_progress).visibility = INVISIBLE
            // Fires only if the countdown runs out, not after a cancel.
            listener?.onTimerEnded()
        }
    }
        // States
        private val mLeftBar: View
    private val mRightBar: View
    private val mBarContainer: View

    // Animation
    private var mLeftMarginAnimator: MarginAnimator? = null
    private var mRightMarginAnimator: MarginAnimator? = null

    // Other
    protected var m_defaultMargin = 0f
    protected var mMaximumBarWidth = 0f
    private var m_horizontalPadding = 0f
    private var mPreviousPeakValue = 0f

    // ---------------------------------------------------
    /**
     * Constructors
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null
    ) : super(context, attrs) {
        LayoutInflater.from(context)
            .inflate(R.layout.view_intercom_utility, this, true)
        // The layout must be inflated before these lookups, and the bars assigned before init(),
        // which uses them.
        mLeftBar = findViewById(R.id.view_mic_bar_left)
        mRightBar = findViewById(R.id.view_mic_bar_right)
        mBarContainer = findViewById(R.id.view_mic_bar_container)
        init(context)
    }

    // ---------------------------------------------------
    // Options API
    // ---------------------------------------------------
    // Disable click as no need to handle it
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consumes every touch so none reach views behind this one. The buttons still get their
        // own clicks.
        return true
    }
    /**
     * On the first measure, computes the maximum bar width
     * and sets the default bar margins.
     */
    // ---------------------------------------------------
    // Protected API
    // ---------------------------------------------------
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (0.0f == mMaximumBarWidth) {
            // Computed only while still zero, so it runs on the first measure with a non-zero
            // width and never tracks later size changes. Half the width minus padding on both
            // sides, e.g. width 400 and padding 20 give (400 - 40) / 2 = 180 per bar.
            mMaximumBarWidth =
                (View.MeasureSpec.getSize(widthMeasureSpec)
                    .toFloat() - m_horizontalPadding * 2) / 2
            setDefaultBarMargin()
        }
    }

    /**
     * level meter has to show level between 0 to 1.
     * @param value from 0 to 1
     * @return applied margin
     */
    fun updateLevelMeter(value: Float): Float {
        val newMargin = configureAnimatedMargin(value)
        // The stored peak only ever grows, so only a value above every earlier one snaps the bars
        // directly; all others animate.
        if (mPreviousPeakValue < value) {
            // Higher amplitude detected, reset our prev position
            // and bars position
            val leftMarginParams = mLeftBar.layoutParams as LayoutParams
            val rightMarginParams = mRightBar.layoutParams as LayoutParams
            leftMarginParams.leftMargin = newMargin.toInt()
            mLeftBar.requestLayout()
            rightMarginParams.rightMargin = newMargin.toInt()
            mRightBar.requestLayout()
            // Stores the unclamped value, so one reading above 1 makes every later call take the
            // animated branch.
            mPreviousPeakValue = value
        } else {
            // Amp is lower than last call to updateLevelMeter(), just
            // set the animation to move from its current position
            // to the lower level position
            mLeftMarginAnimator!!.cancel()
            mRightMarginAnimator!!.cancel()
            mLeftMarginAnimator!!.animateToMargin(newMargin)
            mRightMarginAnimator!!.animateToMargin(newMargin)
        }
        findViewById<ConstraintLayout>(R.id.view_mic_bar_container).visibility =
            View.VISIBLE
        return newMargin
    }

    fun setFullScreenMode() {
        // Only the selected flag changes, for the drawable state; visibility is left to setState.
        findViewById<ImageButton>(R.id.btn_intercom_answer).isSelected = true
        findViewById<ImageButton>(R.id.btn_intercom_end).isSelected = true
    }

    fun setUtilityScreenMode() {
        findViewById<ImageButton>(R.id.btn_intercom_answer).isSelected = false
        findViewById<ImageButton>(R.id.btn_intercom_end).isSelected = false
    }

    /**
     * resutilize level meter to default state.
     */
    private fun setDefaultBarMargin() {
        var leftParams = mLeftBar.layoutParams as LayoutParams
        // Uses the full maximum width, which is m_defaultMargin wider than the margin a level of 0
        // produces.
        leftParams.leftMargin = mMaximumBarWidth.toInt()
        mLeftBar.requestLayout()
        leftParams = mRightBar.layoutParams as LayoutParams
        leftParams.rightMargin = mMaximumBarWidth.toInt()
        mRightBar.requestLayout()
    }
    // ---------------------------------------------------
    // Private API
    // ---------------------------------------------------
    /**
     * Init global variables.
     */
    private fun init(context: Context) {
        initBackgroundColor()
        initMarginAnimator()
        initLevelMeter()
        findViewById<ImageButton>(R.id.btn_intercom_answer).setOnClickListener {listener?.onAnswerClicked()}
        findViewById<ImageButton>(R.id.btn_intercom_end).setOnClickListener {
            listener?.onEndClicked()
            mTimer.cancel()
        }
        findViewById<ImageButton>(R.id.btn_intercom_mic).setOnClickListener {listener?.onMicClicked()}
        mContext = context
        // Used only in onMeasure, so it is read here after the animators and meter are set up.
        m_horizontalPadding =
            context.resources.getDimension(R.dimen.view_mic_horizontal_padding)
        m_defaultMargin =
            context.resources.getDimension(R.dimen.view_mic_horizontal_margin)
    }

    /**
     * Set background color
     */
    private fun initBackgroundColor() {
        setBackgroundColor(resources.getColor(R.color.transparent))
    }

    /**
     * Init initLevelMeter UI.
     */
    private fun initLevelMeter() {
        mLeftBar!!.background =
            resources.getDrawable(R.drawable.bg_mic_meter_left_green,null)
        mRightBar!!.background =
            resources.getDrawable(R.drawable.bg_mic_meter_right_green,null)
        setLevelMeterVisibility(View.INVISIBLE)
    }
    /**
     * Init level meter bar animation object.
     */
    private fun initMarginAnimator() {
        // Create updater objects for the left and right bars
        mLeftMarginAnimator = MarginAnimator(
            mLeftBar,
            MarginAnimator.MarginAnimatorType.LEFT_MARGIN
        )
        mLeftMarginAnimator!!.setDuration(k_animationDuration)
        mRightMarginAnimator = MarginAnimator(
            mRightBar,
            MarginAnimator.MarginAnimatorType.RIGHT_MARGIN
        )
        mRightMarginAnimator!!.setDuration(k_animationDuration)
    }
    /**
     * It will update level meter bar value.
     *
     * @return - margin (based on a value between 0 and 1 representing
     * the level to be displayed amplitude). Margin will be used to set
     * the left margin of the left bar and the right margin of the right bar.
     * @param value level to be displayed, between 0 and 1.
     */
    private fun configureAnimatedMargin(value: Float): Float {
        var value = value
        // Make sure the value is between 0 and 1
        value = if (value < 0) 0f else if (value > 1) 1f else value

        // Determine mLeftBar/mRightBar margin based on the bars maximum width
        return (mMaximumBarWidth - m_defaultMargin) * (1 - value)
    }
    /**
     * set level meter visibility.
     */
    private fun setLevelMeterVisibility(visibility: Int) {
        mBarContainer!!.visibility = visibility
    }

    fun stopTimer() {
        mTimer.cancel()
        findViewById<ProgressBar>(R.id.timer_progress).visibility = GONE
    }

    fun startTimer() {
        // Cancels first so a restart begins again from the full two minutes.
        mTimer.cancel()
        mTimer.start()
        findViewById<ProgressBar>(R.id.timer_progress).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.timer_progress).max = 120000
        // Mirrors the bar horizontally, so it drains from the opposite side.
        findViewById<ProgressBar>(R.id.timer_progress).rotationY = 180f
    }
    // ---------------------------------------------------
    // Callbacks
    // ---------------------------------------------------
    private var listener: IntercomUtilityListener? = null
    fun setListener(listener: IntercomUtilityListener?) {
        this.listener = listener
    }

    companion object {
        /**
         * Milliseconds for each falling-bar animation.
         */
        private const val k_animationDuration: Long = 20
    }
}
