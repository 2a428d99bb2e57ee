// Stand-in for the Crisp support-chat SDK (im.crisp.sdk): the chat view. It inflates crisp_view
// and shows in its WebView a local page with the visitor's data held by Crisp; no chat server is
// reached, so the page says the chat is offline.
package im.crisp.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Unlike the library's view, which loads the live Crisp chat in its WebView, this stub renders a
 * local page that lists the held visitor data and says that no agent can be reached.
 */
public class ChatView extends FrameLayout {
    private final int mPrimaryColor;
    private final Runnable mRender = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.crisp_view, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Crisp);
        mPrimaryColor = a.getColor(R.styleable.Crisp_primary_color, 0xFF1972F5);
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Crisp.sOnChange = mRender;
        render();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (Crisp.sOnChange == mRender) Crisp.sOnChange = null;
        super.onDetachedFromWindow();
    }

    private void render() {
        StringBuilder html = new StringBuilder(String.format("<html><body><h3 style=\"color:#%06X\">Support</h3><p>",
                mPrimaryColor & 0xFFFFFF));
        rows(html, Crisp.sUser);
        rows(html, Crisp.sData);
        if (!Crisp.sSegments.isEmpty()) {
            html.append("Segments: ").append(TextUtils.htmlEncode(TextUtils.join(", ", Crisp.sSegments))).append("<br>");
        }
        html.append("</p><p>The chat is offline: no agent can be reached.</p></body></html>");
        WebView web = findViewById(R.id.crisp_view_webview);
        web.setBackgroundColor(getResources().getColor(R.color.crisp_white));
        web.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }

    private static void rows(StringBuilder html, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() == null) continue;
            html.append(TextUtils.htmlEncode(e.getKey())).append(": ").append(TextUtils.htmlEncode(e.getValue())).append("<br>");
        }
    }
}
