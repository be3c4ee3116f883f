/*
 * Collects a contact string from the user, checks it, and sends it with the package name through
 * ServerUtils.changePassword to learn whether ads are unlocked. The field starts with the value
 * already saved in SharedPreferenceService. validateAndSubmit silently rejects empty input, checks
 * the network, and accepts only ASCII letters, digits and underscores before submitContact runs.
 * If the server reports unlocked, a success dialog closes the screen. Otherwise the contact is
 * saved and CloseAdActivity opens in place of this screen, and that screen reads the saved value
 * back.
 */
package cn.welrara.baselib.ui.fragment;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.welrara.baselib.R;
import cn.welrara.baselib.base.AppBaseFragment;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.UnlockInfo;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.ui.activity.CloseAdActivity;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.NetWorkUtils;
import cn.welrara.baselib.utils.PackageUtils;
import cn.welrara.baselib.utils.ServerUtils;
import cn.welrara.baselib.utils.ViewUtils;

import java.util.regex.Pattern;

public class ContactInfoFragment extends AppBaseFragment {

    private TextView tipView;
    private EditText contactEdit;
    private Button submitButton;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_contact_info;
    }

    @Override
    public void initViews() {
        showBackButton();
        setTitleText(R.string.permanent_close_ad);
        submitButton = rootView.findViewById(R.id.btn_ok);
        tipView = rootView.findViewById(R.id.tv_tip);
        contactEdit = rootView.findViewById(R.id.et_contact);
        // Prefilling with the saved value lets a returning user resubmit without retyping.
        contactEdit.setText(SharedPreferenceService.getUnlockQqWechat());
    }

    @Override
    public void initListeners() {
        setClickListeners(submitButton);
    }

    @Override
    public void onViewClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            validateAndSubmit();
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    private void validateAndSubmit() {
        String contact = contactEdit.getText().toString().trim();
        // Trimmed empty input returns without a toast, so pressing the button on a blank field
        // does nothing visible.
        if (TextUtils.isEmpty(contact)) {
            return;
        }
        // The network is checked before the pattern, so an offline user sees the network toast
        // even when the text is invalid.
        if (!NetWorkUtils.checkNetworkWithToast(getActivity())) return;

        // For example, "user_01" matches, while "user-01", "a b" and any non-ASCII character fail
        // and show enter_right_contact. Leading and trailing spaces never reach the pattern
        // because of the trim above.
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9]+$");
        if (!pattern.matcher(contact).matches()){
            ViewUtils.showToastById(R.string.enter_right_contact);
            return;
        }
        submitContact(contact);
    }

    /**
     * contact is final so the anonymous callback can read it when saving it in the not-unlocked
     * branch.
     */
    private void submitContact(final String contact) {
        showLoadingDialog(false);
        ServerUtils.changePassword(PackageUtils.getPackageName(getActivity()), contact, new OnServerCallback() {
            @Override
            public void onSuccess(BaseServerResponse response) {
                dismissLoadingDialog();
                if (((UnlockInfo) response.getResult()).isUnlock()) {
                    showContactSuccessDialog();
                } else {
                    // Saving before starting CloseAdActivity means that screen shows, and resends,
                    // exactly this contact.
                    SharedPreferenceService.setUnlockQqWechat(contact);
                    ActivityUtils.startActivity(ContactInfoFragment.this, CloseAdActivity.class);
                    // Finishing here means this screen is not left behind CloseAdActivity.
                    finish();
                }
            }

            @Override
            public void onFailure() {
                dismissLoadingDialog();
                ViewUtils.showToastById(R.string.unlock_failed);
            }
        });
    }

    private void showContactSuccessDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.tip)).setMessage(getString(R.string.close_ad_succ))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).show();
    }
}
