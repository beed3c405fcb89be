/*
 * Drives the parental lock dialog inside a Robolectric activity and records everything it reports
 * in one list. The list holds the EventBus message types the dialog posts plus the listener's
 * closed and pass calls. Each click is followed by idling the main looper, so work posted by the
 * dialog runs before the asserts. Lock.answer returns the view holding a right or a wrong answer,
 * so the tests can answer without reading the question. A test that flips the lock state also
 * changes what the next dialog in the same test shows.
 */
package com.cymevia.general.parentalLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cymevia.general.EventMessage;
import com.cymevia.testing.Lock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ParentalLockDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    @Subscribe
    public void onEvent(EventMessage message) {
        calls.add(message.getMessageType().name());
    }

    @Before
    public void setUp() {
        // The test registers itself so onEvent receives each EventMessage. tearDown unregisters it
        // so this test instance does not stay on the default bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * The pivot factors are the dialog's own constants. Idling afterwards lets work the dialog
     * posted while opening run before the first click.
     */
    private ParentalLockDialog open(boolean isGateToGooglePlay) {
        ParentalLockDialog dialog = ParentalLockDialog.startParentalDialog(activity, isGateToGooglePlay,
                ParentalLockDialog.PIVOT_X_FACTOR, ParentalLockDialog.PIVOT_Y_FACTOR,
                new ParentalLockDialog.IOnParentalDialogListener() {
                    @Override
                    public void onCloseDialog() {
                        calls.add("closed");
                    }

                    @Override
                    public void onInputPass(boolean isPassed) {
                        calls.add("pass " + isPassed);
                    }
                });
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static TextView view(ParentalLockDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void theRightAnswerFlipsTheLockAndCloses() {
        ParentalLockDialog dialog = open(false);
        click(Lock.answer(dialog, true));

        assertTrue(ParentalLockDialog.isParentalLockActive(activity));
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("PARENTAL_DIALOG_CLOSE"));
        assertTrue(calls.contains("closed"));
        // Exactly one pass call is expected, so one click must not notify the listener twice.
        assertEquals(1, Collections.frequency(calls, "pass true"));
        assertEquals("LOCK ACTIVATED", ShadowToast.getTextOfLatestToast());

        // With the lock now active, the next dialog offers to deactivate it, and a second right
        // answer turns the lock off.
        dialog = open(false);
        assertEquals("Deactivate\nParental Lock?", view(dialog, ParentalLockLayoutGenerator.PARENTAL_DIALOG_TITLE_ID).getText().toString());
        click(Lock.answer(dialog, true));
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
    }

    @Test
    public void aWrongAnswerAsksToTryAgain() {
        ParentalLockDialog dialog = open(false);
        click(Lock.answer(dialog, false));

        View feedback = dialog.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals("TRY AGAIN", view(dialog, ParentalLockLayoutGenerator.FEEDBACK_ACTION_TEXT_VIEW_ID).getText().toString());

        // Clicking the feedback hides it while the dialog stays open, and a right answer
        // afterwards still works.
        click(feedback);
        assertEquals(View.INVISIBLE, feedback.getVisibility());
        click(Lock.answer(dialog, true));
        assertTrue(ParentalLockDialog.isParentalLockActive(activity));
    }

    @Test
    public void eachAnswerSlotCanHoldTheRightAnswer() {
        ParentalLockDialog dialog = open(false);
        Set<Integer> rightSlots = new HashSet<>();
        // Each of the 100 rounds records the right answer's slot, gives a wrong answer, then
        // dismisses the feedback. The assertion of 4 distinct slots therefore needs the right
        // answer to move between rounds and to appear in every slot at least once.
        for (int i = 0; i < 100; i++) {
            rightSlots.add(Lock.answer(dialog, true).getId());
            click(Lock.answer(dialog, false));
            click(dialog.findViewById(ParentalLockLayoutGenerator.FEEDBACK_MESSAGE_CONTAINER_ID));
        }
        assertEquals(4, rightSlots.size());
    }

    @Test
    public void theGooglePlayGateLeavesTheLockAndTheExitButtonCloses() {
        ParentalLockDialog dialog = open(true);
        click(Lock.answer(dialog, true));

        assertFalse(dialog.isShowing());
        assertFalse(ParentalLockDialog.isParentalLockActive(activity));
        assertTrue(calls.contains("pass true"));

        dialog = open(true);
        dialog.findViewById(ParentalLockLayoutGenerator.EXIT_BUTTON_ID).performClick();
        // The looper is advanced one second, so a close the exit button schedules with a delay of
        // up to that long also runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }
}
