package com.cymevia.testing;

import android.app.Dialog;
import android.widget.TextView;

import com.cymevia.general.parentalLock.ParentalLockLayoutGenerator;

/** Plays the user at the parental lock dialog. */
public class Lock {

    private static final int[] ANSWERS = {ParentalLockLayoutGenerator.ANSWER_1_TEXT_VIEW_ID,
            ParentalLockLayoutGenerator.ANSWER_2_TEXT_VIEW_ID, ParentalLockLayoutGenerator.ANSWER_3_TEXT_VIEW_ID,
            ParentalLockLayoutGenerator.ANSWER_4_TEXT_VIEW_ID};

    /** The answer to the shown equation that is right, or one that is wrong. */
    public static TextView answer(Dialog dialog, boolean right) {
        TextView equation = dialog.findViewById(ParentalLockLayoutGenerator.EQUATION_TEXT_VIEW_ID);
        // Expects numbers at positions 0 and 2, separated by single spaces. Their sum is taken
        // whatever operator is shown, so the equation must be an addition.
        String[] parts = equation.getText().toString().split(" ");
        int sum = Integer.parseInt(parts[0]) + Integer.parseInt(parts[2]);
        for (int id : ANSWERS) {
            TextView answer = dialog.findViewById(id);
            // Takes the first answer whose match with the sum equals right. If none fits, for
            // example all four are right, the error below is thrown.
            if ((Integer.parseInt(answer.getText().toString()) == sum) == right) {
                return answer;
            }
        }
        throw new AssertionError("no such answer");
    }
}
