/*
 * Runs a change-password form of three fields, each watched by a TextWatcher that records whether
 * it is non-empty, shows or hides its clear icon and calls changeButtonStatus, so submit is
 * enabled only while all three hold text. Tapping submit checks that the two new-password entries
 * match and that the new one is 6 to 16 characters, showing a toast on the first failed check.
 * When the checks pass, the old and new passwords go to ChangePasswordController, whose callback
 * toasts the returned message and goes back on success. Each hide or show of the fragment empties
 * all three fields, which through the watchers disables submit again.
 */
package com.elnezo.account.floating.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.BaseController;
import com.elnezo.account.floating.http.ChangePasswordController;
import com.elnezo.util.Utils;

public class ChangePasswordFragment extends BackHandledFragment {
    private View view;

    private EditText newPasswordEditText, newPasswordAgainEditText;

    private TextView commitButton;

    private TextWatcher newPasswordWatcher, newPasswordAgainWathcer;

    private View.OnClickListener mClickListener;

    private ImageView iv_clean_old,iv_clean_new,iv_clean_password,iv_back;

    private TextView oldPasswordEditText;

    private TextWatcher oldPasswordWatcher;

    /**
     * Each flag is true when its field is non-empty. All three must be true for
     * changeButtonStatus to enable submit. Until a watcher first fires, the button keeps the state
     * the layout gives it.
     */
    private boolean hasOldPassword = false, hasNewPassword = false, hasNewPasswordAgain = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout and every view id below are looked up by resource name through Utils, so
        // renaming a resource means changing these strings too.
        view = inflater.inflate(Utils.getLayout(getActivity(),
                "fragment_changepassword"), container, false);
        // initView searches inside the field view, so it must be assigned before this call.
        initView();
        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Setting empty text fires each watcher's afterTextChanged, which clears its flag, hides
        // its clear icon and disables submit; this runs on both hide and show, since hidden is not
        // checked.
        oldPasswordEditText.setText("");
        newPasswordEditText.setText("");
        newPasswordAgainEditText.setText("");
    }

    private void initView() {
        iv_back = (ImageView)view.findViewById(Utils.getId(getActivity(),
                "iv_back"));

        iv_clean_old = (ImageView)view.findViewById(Utils.getId(getActivity(),
                "iv_clean_old"));
        iv_clean_password = (ImageView)view.findViewById(Utils.getId(getActivity(),
                "iv_clean_password"));
        iv_clean_new = (ImageView)view.findViewById(Utils.getId(getActivity(),
                "iv_clean_new"));


        oldPasswordEditText = (EditText) view.findViewById(Utils.getId(getActivity(),
                "tv_old_password"));
        newPasswordEditText = (EditText) view.findViewById(Utils.getId(getActivity(),
                "tv_password"));
        newPasswordAgainEditText = (EditText) view.findViewById(Utils.getId(getActivity(),
                "tv_password_again"));
        commitButton = (TextView) view.findViewById(Utils.getId(getActivity(),
                "tv_submit_password"));

        oldPasswordWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty is true for null or zero length, so the flag agrees with the
                // icon test below: typing "a" sets it true, and deleting that character sets it
                // false.
                hasOldPassword = !TextUtils.isEmpty(s);
                if (s != null && s.length() > 0) {
                    iv_clean_old.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's layout space, unlike GONE.
                    iv_clean_old.setVisibility(View.INVISIBLE);
                }
                // Every watcher re-checks all three flags, so the fields may be filled in any
                // order.
                changeButtonStatus();
            }
        };

        newPasswordWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasNewPassword = !TextUtils.isEmpty(s);
                if (s != null && s.length() > 0) {
                    iv_clean_password.setVisibility(View.VISIBLE);
                } else {
                    iv_clean_password.setVisibility(View.INVISIBLE);
                }
                changeButtonStatus();
            }
        };

        newPasswordAgainWathcer = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasNewPasswordAgain = !TextUtils.isEmpty(s);
                if (s != null && s.length() > 0) {
                    iv_clean_new.setVisibility(View.VISIBLE);
                } else {
                    iv_clean_new.setVisibility(View.INVISIBLE);
                }
                changeButtonStatus();
            }
        };

        // Checks run in a fixed order and stop at the first failure: "abcdef" and "abcdeg" give
        // the mismatch toast, "abc" typed twice passes the match but fails the 6-character
        // minimum, and 17 matching characters fail the 16-character maximum.
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old password gets no length check here; the only gate on it is the non-empty
                // flag that enables submit.
                String oldPassword = oldPasswordEditText.getText().toString();
                String newPassword = newPasswordEditText.getText().toString();
                // String.equals is exact, so case and spaces must match in both new-password
                // fields.
                if (!newPassword.equals(newPasswordAgainEditText.getText()
                        .toString())) {
                    Toast.makeText(getActivity(), "两次新密码不一致", Toast.LENGTH_LONG)
                            .show();
                } else {
                    if (newPassword.length() < 6) {
                        Toast.makeText(getActivity(), "您输入的密码位数过短", Toast.LENGTH_LONG).show();
                    } else {
                        // Both bounds are inclusive: lengths 6 and 16 reach changePassword.
                        if (newPassword.length() > 16) {
                            Toast.makeText(getActivity(), "您输入的密码位数过长", Toast.LENGTH_LONG).show();
                        } else {
                            changePassword(oldPassword, newPassword);
                        }
                    }

                }
            }
        };

        oldPasswordEditText.addTextChangedListener(oldPasswordWatcher);
        newPasswordEditText.addTextChangedListener(newPasswordWatcher);
        newPasswordAgainEditText.addTextChangedListener(newPasswordAgainWathcer);
        commitButton.setOnClickListener(mClickListener);

        // Back goes through the activity's onBackPressed, the same path taken after a successful
        // change.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // Clearing with setText fires the old-password watcher, so the icon hides and submit is
        // disabled without further code.
        iv_clean_old.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oldPasswordEditText.setText("");
            }
        });
        iv_clean_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordEditText.setText("");
            }
        });
        iv_clean_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordAgainEditText.setText("");
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * A new controller is created for each submission and the result arrives only through the
     * callback.
     */
    private void changePassword(String oldPassword, final String newPassword) {
        ChangePasswordController controller = new ChangePasswordController();
        controller.changePassword(getActivity(), oldPassword, newPassword,
                new BaseController.SigninCallBack() {
                    @Override
                    public void callback(boolean result, String message) {
                        // Both outcomes toast the message from the controller; only success also
                        // leaves the screen.
                        if (result) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            getActivity().onBackPressed();
                        } else {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * The enabled and disabled states also swap the background drawable, looked up by name on
     * every call.
     */
    private void changeButtonStatus() {
        if (hasOldPassword && hasNewPassword && hasNewPasswordAgain) {
            commitButton.setEnabled(true);
            commitButton.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_submitbutton"));
        } else {
            commitButton.setEnabled(false);
            commitButton.setBackgroundResource(Utils.getDrawable(getActivity(), "shape_cornerbutton"));
        }
    }
}
