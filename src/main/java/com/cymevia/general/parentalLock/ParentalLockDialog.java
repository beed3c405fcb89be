/*
 * Shows a full-screen dialog that asks a one-digit addition question and offers four numbered
 * answers. It serves either to toggle a parental lock flag kept in shared preferences or to gate a
 * step for the caller. onCreate sizes and builds the view tree, initDialog looks up the views and
 * wires the clicks, and prepareDialog sets the title and message from the gate flag and the stored
 * lock state before drawing a new question. A tap on an answer goes to checkResolutionResult: on a
 * match it flips the stored flag (unless gating) and closes the dialog, and on a miss it shows a
 * feedback panel whose tap brings a fresh question. Closing posts a close event on the default
 * EventBus and reports to the listener set through startParentalDialog.
 */
package com.cymevia.general.parentalLock;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevia.general.EventMessage;
import com.cymevia.general.assets_handling.StringAssetsUtils;
import com.cymevia.general.parentalLock.CustomCardView.KPCardView;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.SdkAnimationsUtils;
import com.cymevia.general.utils.SdkToast;
import com.cymevia.general.utils.SharedPreferencesUtils;
import com.cymevia.general.utils.Utils;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class ParentalLockDialog extends BaseDialog {
    /**
     * Shared preferences key holding the lock flag; saveParentalLockState writes it,
     * isParentalLockActive reads it, and isLockStateChanged only checks whether it exists.
     */
    public static final String PARENTAL_LOCK_ACTIVE_KEY = "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN";
    public static final float PIVOT_X_FACTOR = 0.722f;
    public static final float PIVOT_Y_FACTOR = 0.04f;
    private static final int DIALOG_BACKGROUND = Color.parseColor("#0fcaf7");
    /**
     * Converted to pixels through Utils.dpTOpx before it is applied as the card's corner radius.
     */
    private static final int DIALOG_BACKGROUND_CORNER_RADIUS = 4; // dp

    private final String TAG = ParentalLockDialog.class.getSimpleName();

    /**
     * Number of answer choices; the question generator, the random correct slot and the inner
     * container height all depend on it, while exactly four answer views are wired and the display
     * switch covers indices 0 to 3 only.
     */
    private final int NUMBER_OF_COLUMNS = 4;
    /**
     * Incremented on each wrong answer and on each passed gate, and reset to 0 at the end of
     * initDialog.
     */
    private int mCounter;
    private TextView mResTextView1;
    private TextView mResTextView2;
    private TextView mResTextView3;
    private TextView mResTextView4;
    /**
     * Slot, 0 to 3, of the answer view that shows the correct sum; compared with the fixed index
     * each answer listener passes.
     */
    private int mRightResultIndex;
    private TextView mEquationTextView;
    private TextView mDialogTitleTextView;
    private LinearLayout mEquationContainerView;
    private Random random = new Random();
    /**
     * Side length in pixels used for the generated layout and the inner container: the smaller
     * screen dimension, scaled by 0.8 on tablets.
     */
    private int mSize;
    private TextView mFeedbackMessage;
    private View mFeedbackMessageContainer;
    private TextView mFeedbackMessageAction;
    private View mRootView;
    /**
     * Snapshot of the stored lock flag taken by prepareDialog; checkResolutionResult saves its
     * opposite, so it is refreshed before each new question.
     */
    private boolean mIsLockActive;
    private RelativeLayout mInnerViewContainer;
    private TextView mDialogMessage;
    private int[] mPopLocation;
    /**
     * Set when the correct answer is chosen and cleared when the feedback panel is tapped.
     */
    private boolean mIsLockChangeSuccessfully;
    private ParentLockDialogListener mParentLockDialogListener;
    private Handler mHandler;
    /**
     * When true, the dialog only guards a step for the caller and never changes the stored lock
     * flag.
     */
    private boolean mIsGateToGooglePlay;
    private View mAnimatableView;

    /**
     * The no-title feature is requested here because a window must have it before onCreate calls
     * setContentView; the back button and touches outside the dialog cancel it.
     */
    public ParentalLockDialog(Context context, boolean isGateToGooglePlay, int[] popLocation) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mPopLocation = popLocation;
        mIsGateToGooglePlay = isGateToGooglePlay;
    }

    /**
     * Returns from the feedback panel to the question by swapping visibility; INVISIBLE keeps the
     * hidden view's space, so the layout does not shift.
     */
    private void animateFeedBackMessageBack() {
        mFeedbackMessageContainer.setVisibility(View.INVISIBLE);
        mEquationContainerView.setVisibility(View.VISIBLE);
    }

    private void animateFeedBackMessageError() {
        mCounter++;

        String message = StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_WRONG_SELECTION);
        String action = StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_WRONG_SELECTION_TRY_AGAIN);

        SpannableString messageTag = new SpannableString(message);
        SpannableString actionTag = new SpannableString(action);

        // Only the action line is made bold; the message text is wrapped in a SpannableString with
        // no span.
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);

        actionTag.setSpan(boldSpan, 0, actionTag.length(), 0);

        mFeedbackMessage.setText(messageTag);
        mFeedbackMessageAction.setText(actionTag);

        // Shows the panel in place of the equation container; a tap on the panel regenerates the
        // question through the listener set in initFeedbackMessageView.
        mFeedbackMessageContainer.setVisibility(View.VISIBLE);
        mEquationContainerView.setVisibility(View.INVISIBLE);
    }

    /**
     * wasLockActive is the state before the change, so true leads to the deactivated toast and
     * false to the activated one; both paths close the dialog first, and that close also reports
     * false to the listener.
     */
    private void animateFeedBackMessageSuccess(boolean wasLockActive) {
        if (wasLockActive) {
            closeParentalDialog();
            SdkToast.getSdkInstance(getContext()).showToast(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_LOCK_DEACTIVATED), Toast.LENGTH_LONG);
        } else {
            closeParentalDialog();
            SdkToast.getSdkInstance(getContext()).showToast(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_LOCK_ACTIVATED), Toast.LENGTH_LONG);
        }
        // Runs after the close call, leaving the feedback panel shown and the inner container
        // hidden.
        mFeedbackMessageContainer.setVisibility(View.VISIBLE);
        mInnerViewContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * resultIndex is the slot of the tapped answer view, 0 to 3.
     */
    private void checkResolutionResult(int resultIndex) {
        try {
            if (resultIndex == mRightResultIndex) {
                mIsLockChangeSuccessfully = true;
                // In gate mode, closeParentalDialog first reports false to the listener and the
                // block below then reports true, so a listener sees false followed by true.
                if (mIsGateToGooglePlay)
                    closeParentalDialog();
                else {
                    // In lock mode, stores the opposite of the state read when this question was
                    // prepared; a stored true becomes false, and the toast says deactivated.
                    if (mIsLockActive)
                        saveParentalLockState(getContext(), false);
                    else
                        saveParentalLockState(getContext(), true);

                    animateFeedBackMessageSuccess(mIsLockActive);

                    // Called after animateFeedBackMessageSuccess, which has already sent false
                    // through closeParentalDialog.
                    if (mParentLockDialogListener != null) {
                        mParentLockDialogListener.onPasswordEntered(true);
                    }
                }
                if (mIsGateToGooglePlay && mParentLockDialogListener != null) {
                    mParentLockDialogListener.onPasswordEntered(true);
                    mCounter++;
                }
            } else {
                animateFeedBackMessageError();
            }
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to handle lock icon click: " + e.getMessage());
        }
    }

    /**
     * Operands come from nextInt(9), so each is 0 to 8 and the sum is 0 to 16; wrong answers come
     * from nextInt(19), so they are 0 to 18. For example, operands 3 and 5 give the sum 8, placed
     * in slot 2, and the other three slots get three distinct draws other than 8, such as 12, 0
     * and 17.
     */
    private void generateQuestionAnswerSequence() {

        // Marks which wrong values are already used; only indices 0 to 18 are ever drawn.
        int[] resTable = new int[20];
        int[] questionTable = new int[NUMBER_OF_COLUMNS];

        int randmL = random.nextInt(9);
        int randmR = random.nextInt(9);

        this.mRightResultIndex = random.nextInt(NUMBER_OF_COLUMNS);
        questionTable[mRightResultIndex] = randmL + randmR;

        int index = 0;

        // Fill the other answers with distinct wrong values
        for (int i = 0; i < NUMBER_OF_COLUMNS; i++)
            if (i != mRightResultIndex) {
                index = random.nextInt(19);
                // Redraws until the value is unused and differs from the correct sum; with 19
                // candidates, at most 3 taken and 1 excluded, a free value always exists.
                while ((resTable[index] != 0) ||
                        (index == (questionTable[mRightResultIndex])))
                    index = random.nextInt(19);

                questionTable[i] = index;
                resTable[index] = 1;
            }


        String equation = randmL + " + " + randmR + " = ?";
        mEquationTextView.setText(equation);

        // Writes slot i to the ith answer view; continue inside the switch moves on to the next
        // loop pass.
        for (int i = 0; i < NUMBER_OF_COLUMNS; i++) {
            switch (i) {
                case 0:
                    mResTextView1.setText("" + questionTable[0]);
                    continue;
                case 1:
                    mResTextView2.setText("" + questionTable[1]);
                    continue;
                case 2:
                    mResTextView3.setText("" + questionTable[2]);
                    continue;
                case 3:
                    mResTextView4.setText("" + questionTable[3]);
                    continue;
                default:
                    continue;
            }
        }

    }

    /**
     * Order matters here. The handler must exist before any close, the title, message and answer
     * views must be found before prepareDialog sets their text and draws the first question, and
     * mSize must already have been set by onCreate for initFeedbackMessageView.
     */
    private void initDialog() {
        mHandler = new Handler();
        initDialogBackgroundView();
        initTitle();
        initDialogWidth();
        initExitButton();
        initQuestionAnswerView();
        initMessageTextView();
        initFeedbackMessageView();
        prepareDialog();
        // Reset after prepareDialog, so the counter starts at zero for this dialog instance.
        mCounter = 0;
    }

    private void initDialogBackgroundView() {
        KPCardView cardView = this.mRootView.findViewById(ParentalLockLayoutGenerator.PARENTAL_CARDVIEW_ID);
        cardView.setRadius(Utils.dpTOpx(this.getContext(), DIALOG_BACKGROUND_CORNER_RADIUS));
        cardView.setCardBackgroundColor(DIALOG_BACKGROUND);
    }

    /**
     * Gives the animated view the same width as mSize: the smaller of the two screen sizes, times
     * 0.8 on tablets, so 1200 becomes 960.
     */
    private void initDialogWidth() {
        mAnimatableView = mRootView.findViewById(ParentalLockLayoutGenerator.ANIMATABLE_VIEW);
        if (!Utils.isTablet(getContext()))
            mAnimatableView.getLayoutParams().width = Math.min(Utils.getScreenSize(getContext(), true), Utils.getScreenSize(getContext(), false));
        else
            mAnimatableView.getLayoutParams().width = (int) (Math.min(Utils.getScreenSize(getContext(), true), Utils.getScreenSize(getContext(), false)) * 0.8f);
    }

    /**
     * The dialog closes in onAnimationEnd, after the click animation has played, rather than
     * directly on the click.
     */
    private void initExitButton() {
        View closeButton = mRootView.findViewById(ParentalLockLayoutGenerator.EXIT_BUTTON_ID);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkAnimationsUtils.animateClick(view, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        closeParentalDialog();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        });
    }

    /**
     * The whole feedback panel is a tap target with its click sound turned off; a tap draws a new
     * question, clears the success flag and shows the equation again.
     */
    private void initFeedbackMessageView() {
        mFeedbackMessageContainer = mRootView.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID);
        mFeedbackMessageContainer.setSoundEffectsEnabled(false);
        mFeedbackMessageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareDialog();
                if (mIsLockChangeSuccessfully)
                    mIsLockChangeSuccessfully = false;
                animateFeedBackMessageBack();
            }
        });

        mFeedbackMessage = mRootView.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_TEXT_VIEW_ID);
        mFeedbackMessageAction = mRootView.findViewById(ParentalLockLayoutGenerator.FEEDBACK_ACTION_TEXT_VIEW_ID);

        mInnerViewContainer = mRootView.findViewById(ParentalLockLayoutGenerator.INNER_VIEW_CONTAINER_ID);
        mInnerViewContainer.getLayoutParams().width = mSize;
        // The height is a quarter of mSize times 1.85, with the integer division done first: mSize
        // 1080 gives 270 * 1.85 = 499.5, cast to 499.
        mInnerViewContainer.getLayoutParams().height = (int) (((mSize / NUMBER_OF_COLUMNS) * 1.85f));
    }

    private void initMessageTextView() {
        mDialogMessage = mRootView.findViewById(ParentalLockLayoutGenerator.PARENTAL_LOCK_DIALOG_MESSAGE_TEXTVIEW_ID);
    }

    /**
     * Each answer view passes its fixed slot, 0 to 3, matching the order in which
     * generateQuestionAnswerSequence fills the views.
     */
    private void initQuestionAnswerView() {
        mEquationContainerView = mRootView.findViewById(ParentalLockLayoutGenerator.EQUATION_VIEW_CONTAINER_ID);
        mEquationTextView = mRootView.findViewById(ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID);
        mResTextView1 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_1_TEXT_VIEW_ID);
        mResTextView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkResolutionResult(0);
            }
        });
        mResTextView2 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_2_TEXT_VIEW_ID);
        mResTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkResolutionResult(1);
            }
        });
        mResTextView3 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_3_TEXT_VIEW_ID);
        mResTextView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkResolutionResult(2);
            }
        });
        mResTextView4 = mRootView.findViewById(ParentalLockLayoutGenerator.ANSWER_4_TEXT_VIEW_ID);
        mResTextView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkResolutionResult(3);
            }
        });
    }

    private void initTitle() {
        mDialogTitleTextView = this.mRootView.findViewById(ParentalLockLayoutGenerator.PARENTAL_DIALOG_TITLE_ID);
    }

    /**
     * True once any value has been saved under the key, whichever value it is, so it tells whether
     * the lock was ever set rather than its current state.
     */
    public static boolean isLockStateChanged(Context context) {
        return SharedPreferencesUtils.hasBooleanSharedPreferencesData(context, PARENTAL_LOCK_ACTIVE_KEY);
    }

    public static boolean isParentalLockActive(Context context) {
        return SharedPreferencesUtils.loadBooleanValue(context, PARENTAL_LOCK_ACTIVE_KEY);
    }

    /**
     * Re-reads the stored flag on every call, so the texts and the next toggle reflect the current
     * state; the gate flag takes priority over the lock state for both title and message.
     */
    private void prepareDialog() {
        try {
            mIsLockActive = isParentalLockActive(getContext());
            if (mIsGateToGooglePlay)
                mDialogTitleTextView.setText(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_FOR_GOOGLE_PLAY));
            else if (mIsLockActive)
                mDialogTitleTextView.setText(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_DEACTIVATE));
            else
                mDialogTitleTextView.setText(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_ACTIVATE));

            if (mIsGateToGooglePlay)
                mDialogMessage.setText(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_GOOGLE_PLAY_GATE_NEW));
            else if (mIsLockActive)
                mDialogMessage.setText(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_LOCK_DEACTIVATION_NEW));
            else
                mDialogMessage.setText(StringAssetsUtils.getLangString(getContext(), StringAssetsUtils.PLD_TITLE_LOCK_ACTIVATION_NEW));

        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to prepareDialog: " + e.getMessage());
        }
        // Outside the try, so a new question is drawn even if setting the texts failed.
        generateQuestionAnswerSequence();
    }

    /**
     * Static, so the flag can be changed without a dialog; the next prepareDialog call picks up
     * the new value.
     */
    public static void saveParentalLockState(Context context, boolean lockActive) {
        SharedPreferencesUtils.saveBooleanValue(context, PARENTAL_LOCK_ACTIVE_KEY, lockActive);
    }

    /**
     * The pivot factors scale the two values of Utils.getScreenSize into pixel coordinates, so
     * 1080 * 0.722 = 779.76 is cast to 779. listener must not be null, because both adapters call
     * it directly; it gets onCloseDialog on any dismissal and onInputPass for each password
     * report.
     */
    public static ParentalLockDialog startParentalDialog(Context context, boolean isGateToGooglePlay, float pivotXFactor, float pivotYfactor, final IOnParentalDialogListener listener) {
        int popLocation[] = new int[2];
        popLocation[0] = (int) (Utils.getScreenSize(context, true) * pivotXFactor);
        popLocation[1] = (int) (Utils.getScreenSize(context, false) * pivotYfactor);

        final ParentalLockDialog dlg = new ParentalLockDialog(context, isGateToGooglePlay, popLocation);

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                listener.onCloseDialog();
            }
        });
        dlg.setParentLockDialogListener(new ParentLockDialogListener() {
            @Override
            public void onPasswordEntered(boolean isEnter) {
                listener.onInputPass(isEnter);
            }
        });
        dlg.show();

        return dlg;
    }

    @Override
    public void closeDialog() {
        try {
            EventMessage message = new EventMessage(EventMessage.MessageType.PARENTAL_DIALOG_CLOSE);
            EventBus.getDefault().post(message);
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to send parental dialog close message: " + e.getMessage());
        }

        super.closeDialog();
    }

    /**
     * Drops any pending callbacks and messages on mHandler, reports false to the listener, then
     * closes; mHandler is created in initDialog, so this must not run before onCreate.
     */
    public void closeParentalDialog() {
        mHandler.removeCallbacksAndMessages(null);
        if (mParentLockDialogListener != null) {
            mParentLockDialogListener.onPasswordEntered(false);
        }
        closeDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mSize is computed before the layout is generated, because the generator and the inner
        // container size are both built from it.
        mSize = Math.min(Utils.getScreenSize(getContext(), true), Utils.getScreenSize(getContext(), false));
        if (Utils.isTablet(getContext()))
            mSize = (int) (mSize * 0.8f);
        mRootView = ParentalLockLayoutGenerator.generateParentalLockView(getContext(), mSize);
        setContentView(mRootView);
        initDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void setParentLockDialogListener(ParentLockDialogListener parentLockDialogListener) {
        this.mParentLockDialogListener = parentLockDialogListener;
    }

    @Override
    public void show() {
        // Relies on the base openDialog having created the dialog, since mAnimatableView is only
        // set in onCreate; visibility is set again once the global layout has finished.
        super.openDialog();
        mAnimatableView.setVisibility(View.VISIBLE);
        Utils.setOnGlobalLayoutFinishListener(mAnimatableView, new Utils.OnGlobalLayoutFinishedListener() {
            @Override
            public void onLayoutFinished() {
                mAnimatableView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Callback for callers of startParentalDialog: onCloseDialog on dismissal, and onInputPass
     * forwarded from onPasswordEntered.
     */
    public interface IOnParentalDialogListener {
        void onCloseDialog();

        void onInputPass(boolean isPassed);
    }

    public interface ParentLockDialogListener {
        void onPasswordEntered(boolean isEnter);
    }

}
