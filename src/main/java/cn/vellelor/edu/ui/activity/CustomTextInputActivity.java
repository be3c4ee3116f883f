/*
 * Lets the user enter custom text and pick its color, font type, font style and decoration,
 * showing each choice on a preview PaintTextView before returning it to the caller. init copies
 * the last-used settings from the BaseGlobalValue globals into fields, draws them into the views
 * and wires the clicks. onViewClick opens reusable dialogs, and their callbacks update both the
 * fields and the preview. Confirming non-empty text writes the fields back to the globals, bumps
 * the stored draw-text count and returns every value as Intent extras with RESULT_OK. On each
 * resume, a file-based font whose file is gone is replaced by the normal font.
 */
package cn.vellelor.edu.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;

import cn.vellelor.edu.paint.R;
import cn.vellelor.edu.paint.bean.ColorSelectInfo;
import cn.vellelor.edu.paint.bean.FontDecoratorInfo;
import cn.vellelor.edu.paint.bean.FontStyleInfo;
import cn.vellelor.edu.paint.view.AppColorSelectDialog;
import cn.vellelor.edu.paint.view.ColorSelectView;
import cn.vellelor.edu.paint.view.FontDecorateEffectSelectDialog;
import cn.vellelor.edu.paint.view.FontStyleSelectDialog;
import cn.vellelor.edu.paint.view.FontTypeSelectDialog;
import cn.vellelor.edu.paint.view.PaintSettingSelectView;
import cn.vellelor.edu.paint.view.PaintTextView;
import cn.welrara.baselib.bean.FontTypeInfo;
import cn.welrara.baselib.data.BaseGlobalValue;
import cn.welrara.baselib.service.SharedPreferenceService;
import cn.welrara.baselib.utils.ActivityUtils;
import cn.welrara.baselib.utils.AppUtils;
import cn.welrara.baselib.utils.ViewUtils;

import java.io.File;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CustomTextInputActivity extends PaintBaseActivity {

    @ViewInject(R.id.btn_ok)
    private Button okButton;
    @ViewInject(R.id.btn_cancel)
    private Button cancelButton;
    @ViewInject(R.id.edit_input)
    private EditText inputEditText;
    @ViewInject(R.id.view_color_select)
    private ColorSelectView colorSelectView;
    @ViewInject(R.id.ptv)
    private PaintTextView paintTextView;
    @ViewInject(R.id.ssv_font_type)
    private PaintSettingSelectView fontTypeSetting;
    @ViewInject(R.id.ssv_font_style)
    private PaintSettingSelectView fontStyleSetting;
    @ViewInject(R.id.ssv_font_manager)
    private PaintSettingSelectView fontManagerSetting;
    @ViewInject(R.id.ssv_decorate_effect)
    private PaintSettingSelectView decorateEffectSetting;
    /**
     * Created on first use in showColorDialog and reused, so its listener is attached only once.
     */
    private AppColorSelectDialog colorSelectDialog;
    /**
     * fontType, fontName and fontPath always change together, in loadState, the font type dialog
     * callback and checkFontFile, and are copied to the globals only on confirm.
     */
    private int fontType;
    private String fontName;
    private String fontPath;
    /**
     * Keeps all four color values so they can be saved and handed back to the dialog; only the
     * result color drives the preview and the returned extra.
     */
    private ColorSelectInfo colorSelectInfo;
    /**
     * Values 1 to 4 mean normal, bold, italic and bold italic, as labelled in refreshViews.
     */
    private int fontStyle;
    /**
     * Values 1 to 3 mean none, strike-through and underline, as labelled in refreshViews.
     */
    private int decoratorEffect;
    /**
     * Can be null, and refreshViews then falls back to the normal font label.
     */
    private FontTypeInfo fontTypeInfo;
    private FontTypeSelectDialog fontTypeDialog;
    private FontStyleSelectDialog fontStyleDialog;
    private FontDecorateEffectSelectDialog decorateEffectDialog;


    /**
     * Text is trimmed first, so input of only spaces counts as empty, shows a toast and keeps the
     * screen open; "  hi " is returned as "hi".
     */
    private void confirmInput() {
        final String inputStr = inputEditText.getText().toString().trim();
        if (inputStr.equals("")) {
            ViewUtils.showToastById(R.string.enter_custom_text);
        } else {
            // The counter only rises on a confirmed input, never on cancel or empty text.
            SharedPreferenceService.setDrawTextCount(SharedPreferenceService.getDrawTextCount() + 1);
            // 保存字体设置
            BaseGlobalValue.lastInputText = inputStr;
            BaseGlobalValue.textFontStyle = fontStyle;
            BaseGlobalValue.textFontType = fontType;
            BaseGlobalValue.textFontName = fontName;
            BaseGlobalValue.textFontPath = fontPath;
            //保存颜色设置
            BaseGlobalValue.textColor = colorSelectInfo.getResultColor();
            BaseGlobalValue.textColorSelectType = colorSelectInfo.getSelectType();
            BaseGlobalValue.textCommonColor = colorSelectInfo.getCommonColor();
            BaseGlobalValue.textPickerColor = colorSelectInfo.getPickerColor();
            //保存装饰效果
            BaseGlobalValue.textDecoratorEffect = decoratorEffect;

            Intent intent = new Intent();
            intent.putExtra("paint_text", inputStr);
            // colorSelectView always holds the result color, set in refreshViews and
            // onColorPicked, so this extra matches the textColor global saved above.
            intent.putExtra("paint_text_color", colorSelectView.getColor());
            intent.putExtra("font_style", fontStyle);
            intent.putExtra("font_type", fontType);
            intent.putExtra("font_name", fontName);
            intent.putExtra("font_path", fontPath);
            intent.putExtra("font_decorator_effect", decoratorEffect);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Works on copies in fields so the globals stay unchanged until confirmInput; cancelling
     * leaves the previous settings in place.
     */
    private void loadState() {
        if (getIntent() == null) {
            return;
        }
        colorSelectInfo = new ColorSelectInfo(BaseGlobalValue.textColorSelectType, BaseGlobalValue.textCommonColor, BaseGlobalValue.textPickerColor, BaseGlobalValue.textColor);

        fontType = BaseGlobalValue.textFontType;
        fontStyle = BaseGlobalValue.textFontStyle;
        fontPath = BaseGlobalValue.textFontPath;
        fontName = BaseGlobalValue.textFontName;
        decoratorEffect = BaseGlobalValue.textDecoratorEffect;
        // Resolves the display name and typeface from the saved type, name and path using the
        // application context.
        fontTypeInfo = AppUtils.getFontTypeInfo(fontType, fontName, fontPath, x.app());
    }


    private void initListeners() {
        // Every view registered here is routed to onViewClick by its id.
        setClickListeners(cancelButton, okButton, colorSelectView, fontTypeSetting,
                fontStyleSetting, fontManagerSetting);
        setClickListeners(decorateEffectSetting);
    }


    /**
     * Must run after loadState, since it reads colorSelectInfo, fontTypeInfo and the style and
     * effect fields that loadState fills.
     */
    private void refreshViews() {
        // 颜色
        colorSelectView.setColorTitle(getString(R.string.text_color));
        colorSelectView.setColor(colorSelectInfo.getResultColor());
        paintTextView.setTextColor(colorSelectInfo.getResultColor());
        // The preview shows a fixed sample string, not the typed text.
        paintTextView.setText("你好,Hi");
        paintTextView.setFontStyle(AppUtils.getPaintFontStyle(fontStyle));
        // Prefills the input with the last confirmed text.
        inputEditText.setText(BaseGlobalValue.lastInputText);

        //init font type
        if (fontTypeInfo == null) {
            fontTypeSetting.setValue(getString(R.string.font_type_normal));
        } else {
            fontTypeSetting.setValue(fontTypeInfo.getFontTypeName());
            paintTextView.setTypeface(fontTypeInfo.getTypeface());
        }
        //init font style
        if (fontStyle == 1) {
            fontStyleSetting.setValue(getString(R.string.font_style_normal));
        } else if (fontStyle == 2) {
            fontStyleSetting.setValue(getString(R.string.font_style_bold));
        } else if (fontStyle == 3) {
            fontStyleSetting.setValue(getString(R.string.font_style_italic));
        } else if (fontStyle == 4) {
            fontStyleSetting.setValue(getString(R.string.font_style_bold_italic));
        }
        //init decorate effect
        paintTextView.setDecoratorEffect(decoratorEffect);
        if (decoratorEffect == 1) {
            decorateEffectSetting.setValue(getString(R.string.decorate_none));
        } else if (decoratorEffect == 2) {
            decorateEffectSetting.setValue(getString(R.string.decorate_delete_line));
        } else if (decoratorEffect == 3) {
            decorateEffectSetting.setValue(getString(R.string.decorate_under_line));
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_custom_text_input;
    }

    @Override
    public void init() {
        setBackIcon(R.drawable.ic_page_black_back);
        setTitleResIdWithColor(R.string.custom_text, Color.parseColor("#202020"));
        loadState();
        refreshViews();
        initListeners();

    }

    @Override
    public void onViewClick(int viewId) {
        // Cancel finishes without setResult, so the caller gets no extras and the globals keep
        // their old values.
        if (viewId == R.id.view_color_select) { // 颜色选择
            showColorDialog();
        } else if (viewId == R.id.ssv_font_type) {
            showFontTypeDialog();
        } else if (viewId == R.id.ssv_font_style) {
            showFontStyleDialog();
        } else if (viewId == R.id.btn_ok) {
            confirmInput();
        } else if (viewId == R.id.ssv_font_manager) {
            // Started without waiting for a result; onResume checks the chosen font file again
            // when this screen returns.
            ActivityUtils.startActivity(this, FontManagerActivity.class);
        } else if (viewId == R.id.btn_cancel) {
            finish();
        } else if (viewId == R.id.ssv_decorate_effect) {
            showDecorateDialog();
        }
    }

    /**
     * Replaces the whole ColorSelectInfo, so the next showColorDialog reopens on this choice.
     */
    private void onColorPicked(int selectType, int commonColor, int pickerColor, int resultColor) {
        colorSelectInfo = (new ColorSelectInfo(selectType, commonColor, pickerColor, resultColor));
        paintTextView.setTextColor(resultColor);
        colorSelectView.setColor(resultColor);
    }

    /**
     * Unlike the dialog callbacks, this writes the font globals at once. Example: type 5 with a
     * path whose file is gone becomes type 1, an empty path and the normal font name, and the
     * label and preview follow.
     */
    private void checkFontFile() {
        // font type 5 is loaded from a file; fall back to type 1 when that file is gone
        if (fontType == 5) {
            final File file = new File(fontPath);
            if (!file.exists()) {
                fontType = 1;
                fontPath = "";
                fontName = getString(R.string.font_type_normal);
                BaseGlobalValue.textFontType = fontType;
                BaseGlobalValue.textFontName = fontName;
                BaseGlobalValue.textFontPath = fontPath;
                // 更新字体
                fontTypeInfo = AppUtils.getFontTypeInfo(fontType, fontName, fontPath, x.app());
                // When no info comes back, the label and preview typeface keep their old values.
                if (fontTypeInfo != null) {
                    fontTypeSetting.setValue(fontTypeInfo.getFontTypeName());
                    paintTextView.setTypeface(fontTypeInfo.getTypeface());
                }

            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back to the front, so a font file that has gone is
        // dropped before the user confirms.
        checkFontFile();

    }

    private void showDecorateDialog() {
        // Built once and reused; the listener writes straight into this activity's fields.
        if (decorateEffectDialog == null) {
            decorateEffectDialog = new FontDecorateEffectSelectDialog(this, new FontDecorateEffectSelectDialog.OnDecorateSelectListener() {
                @Override
                public void onDecorateSelect(FontDecoratorInfo decoratorEffect) {
                    // The qualified name is needed because the callback parameter has the same
                    // name as the field.
                    CustomTextInputActivity.this.decoratorEffect = decoratorEffect.getType();
                    paintTextView.setDecoratorEffect(decoratorEffect.getType());
                    decorateEffectSetting.setValue(decoratorEffect.getDes());
                }
            });
        }
        decorateEffectDialog.show();
    }


    private void showFontStyleDialog() {
        if (fontStyleDialog == null) {
            fontStyleDialog = new FontStyleSelectDialog(this, new FontStyleSelectDialog.OnFontStyleSelectListener() {
                @Override
                public void onFontStyleSelect(FontStyleInfo fontStyleInfo) {
                    int fontStyleType = fontStyleInfo.getStyleType();
                    // The raw 1 to 4 value is kept for the globals and extras, while the preview
                    // gets the mapped value below.
                    fontStyle = fontStyleType;
                    fontStyleSetting.setValue(getString(fontStyleInfo.getStyleDes()));
                    // style types 1-4 map to paint text styles 0-3
                    if (fontStyleType == 1) {
                        paintTextView.setFontStyle(0);
                    } else if (fontStyleType == 2) {
                        paintTextView.setFontStyle(1);
                    } else if (fontStyleType == 3) {
                        paintTextView.setFontStyle(2);
                    } else if (fontStyleType == 4) {
                        paintTextView.setFontStyle(3);
                    }
                }
            });
        }
        fontStyleDialog.show();
    }


    private void showFontTypeDialog() {
        if (fontTypeDialog == null) {
            fontTypeDialog = new FontTypeSelectDialog(this, new FontTypeSelectDialog.OnFontTypeSelectListener() {
                @Override
                public void onFontTypeSelect(FontTypeInfo fontTypeInfo) {
                    // Updates the label, the three font fields and the preview; the globals change
                    // only on confirm.
                    fontTypeSetting.setValue(fontTypeInfo.getFontTypeName());
                    fontPath = fontTypeInfo.getFontPath();
                    fontType = fontTypeInfo.getFontType();
                    fontName = fontTypeInfo.getFontTypeName();

                    paintTextView.setTypeface(fontTypeInfo.getTypeface());
                }
            });
        }
        fontTypeDialog.show();
    }

    private void showColorDialog() {
        if (colorSelectDialog == null) {
            colorSelectDialog = new AppColorSelectDialog(this,
                    (selectType, commonColor, pickerColor, resultColor) -> onColorPicked(selectType, commonColor, pickerColor, resultColor));
        }
        // Set on every show, not only on creation, so the reused dialog starts from the latest
        // color choice.
        colorSelectDialog.setColorSelectInfo(colorSelectInfo);
        colorSelectDialog.show();
    }


}
