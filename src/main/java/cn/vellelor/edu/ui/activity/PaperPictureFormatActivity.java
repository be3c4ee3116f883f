/*
 * Keeps PictureFormatActivity's behaviour and only points getLayoutId at the paper layout.
 */
package cn.vellelor.edu.ui.activity;

import cn.vellelor.edu.paint.R;

public class PaperPictureFormatActivity extends PictureFormatActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_paper_picture_format;
    }
}
