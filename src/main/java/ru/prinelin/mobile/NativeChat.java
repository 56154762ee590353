/*
 * Shows a full-screen dialog where the user chats with an AI assistant served from one route and
 * can pass a contact request to a manager. Every server call goes through request(), which runs it
 * on a single background thread and applies the JSON result back on the UI thread. A call with no
 * form fields reloads the whole conversation, while a call with fields posts a question or a lead.
 * Four flags shared between the buttons and those callbacks decide what may be sent next, and
 * controls() mirrors them onto the buttons. show() starts the first load, and dismissing the
 * dialog stops the worker and makes late results be ignored.
 */
package ru.prinelin.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChat extends Dialog {
    private final Activity activity;
    private final NativeTransport api;
    private final String route;
    private final String csrf;
    private final Consumer<String> open;
    /**
     * A single thread runs requests strictly one after another, and the pending flag also keeps at
     * most one request queued or running.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final TextView status;
    private final LinearLayout conversation;
    private final EditText message, name, phone, company, interest, budget;
    private final CheckBox consent;
    private final Button send, lead;
    /**
     * pending means a request is in flight; closed is set on dismiss and never reset; leadSaved
     * mirrors the server's lead_saved; unknown means a post failed without an answer, so its
     * outcome is not known.
     */
    private boolean pending, closed, leadSaved, unknown;

    NativeChat(
            Activity activity,
            NativeTransport api,
            String route,
            String csrf,
            Consumer<String> open) {
        super(activity);
        this.activity = activity;
        this.api = api;
        // The route is stored as returned by NativeTransport.path, the same call append uses to
        // check product links, so any exception it throws here escapes the constructor.
        this.route = NativeTransport.path(route);
        this.csrf = csrf;
        this.open = open;
        setTitle("ИИ-помощник FieldHelp");
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        root.setBackgroundColor(Color.WHITE);
        // On API 30 and above, the window stops fitting system windows (see show), so this
        // listener pads the content by the system bars, cutout and keyboard insets on top of the
        // base padding, and passes the insets on unconsumed.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                Insets value = windowInsets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(
                        dp(20) + value.left,
                        dp(16) + value.top,
                        dp(20) + value.right,
                        dp(16) + value.bottom);
                return windowInsets;
            });
        }
        // status sits above the conversation inside the scrolling layout, so it scrolls together
        // with the messages and the form.
        status = text("Загрузка диалога…");
        ScrollView conversationView = new ScrollView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        conversationView.addView(layout);
        // Height 0 with weight 1 makes the scroll view take all the vertical space left in root.
        root.addView(
                conversationView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        conversation = new LinearLayout(activity);
        conversation.setOrientation(LinearLayout.VERTICAL);
        layout.addView(conversation);
        message = input("Ваш вопрос", 1500);
        message.setSingleLine(false);
        message.setMinLines(2);
        layout.addView(message);
        send = button("Отправить вопрос", this::sendMessage);
        layout.addView(send);
        // This button sends a plain reload; a successful reload is what clears unknown and unlocks
        // sending after a failed post.
        layout.addView(button("Проверить диалог", () -> request(null, null)));
        layout.addView(text("Передать запрос менеджеру"));
        name = input("Ваше имя", 150);
        phone = input("Телефон", 40);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        company = input("Компания", 150);
        interest = input("Что вас интересует", 700);
        interest.setSingleLine(false);
        budget = input("Желаемая цена или бюджет", 100);
        for (EditText field : new EditText[] {name, phone, company, interest, budget}) {
            layout.addView(field);
        }
        consent = new CheckBox(activity);
        consent.setText("Согласен передать имя, телефон и запрос менеджеру для связи");
        layout.addView(consent);
        lead = button("Передать менеджеру", this::sendLead);
        layout.addView(lead);
        layout.addView(button("Закрыть чат", this::dismiss));
        setContentView(root);
        // closed is set before the executor is shut down, so any callback already posted to the UI
        // thread sees it and returns without touching the views.
        setOnDismissListener(dialog -> {
            closed = true;
            network.shutdownNow();
        });
    }

    @Override
    public void show() {
        // The window background, size and keyboard mode are set after super.show(), and the insets
        // are requested again at the end so the root listener runs with the new settings.
        super.show();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (Build.VERSION.SDK_INT >= 30) {
                getWindow().setDecorFitsSystemWindows(false);
            }
            ScreenMode.apply(getWindow());
            getWindow().getDecorView().requestApplyInsets();
        }
        // Each show() tries a reload, but request() does nothing once the dialog has been
        // dismissed or while a request is pending.
        request(null, null);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; with a density of 2.75, dp(16) gives round(44.0) =
        // 44.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6));
        return params;
    }

    private TextView text(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(16);
        view.setTextColor(Color.rgb(25, 52, 41));
        view.setPadding(0, dp(10), 0, dp(10));
        return view;
    }

    private EditText input(String hint, int length) {
        EditText field = new EditText(activity);
        field.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextSize(16);
        field.setMinHeight(dp(48));
        field.setPadding(dp(12), dp(10), dp(12), dp(10));
        field.setLayoutParams(spaced());
        // The field does not take part in saved view state, so its text is not brought back by
        // view state restoration.
        field.setSaveEnabled(false);
        // The length filter caps both typed and pasted text, for example 1500 characters for a
        // question and 40 for a phone number.
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
        return field;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(Color.rgb(39, 85, 59));
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(232, 241, 235));
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), Color.rgb(210, 226, 215));
        button.setBackground(background);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setLayoutParams(spaced());
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Sending is blocked while a request runs or after a post with an unknown outcome; the lead
     * button is also blocked once the server reports the lead as saved.
     */
    private void controls() {
        send.setEnabled(!pending && !unknown);
        lead.setEnabled(!pending && !unknown && !leadSaved);
    }

    /**
     * The question is trimmed and rejected when empty. It is passed to request() as well, so it
     * appears in the conversation and the box is cleared only after the server answers.
     */
    private void sendMessage() {
        if (pending || unknown) {
            return;
        }
        String value = message.getText().toString().trim();
        if (value.isEmpty()) {
            message.setError("Напишите вопрос");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "message");
        fields.put("message", value);
        request(fields, value);
    }

    /**
     * Needs the consent box to be checked. The contact fields are sent as typed, without trimming,
     * and the server decides whether they are valid.
     */
    private void sendLead() {
        if (pending || unknown || leadSaved) {
            return;
        }
        if (!consent.isChecked()) {
            status.setText("Подтвердите согласие на связь с менеджером.");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "lead");
        fields.put("consent", "1");
        fields.put("name", name.getText().toString());
        fields.put("phone", phone.getText().toString());
        fields.put("company", company.getText().toString());
        fields.put("interest", interest.getText().toString());
        fields.put("budget", budget.getText().toString());
        request(fields, null);
    }

    /**
     * pending is set and the buttons are disabled on the UI thread before the task is queued, so a
     * second tap cannot start another request.
     */
    private void request(Map<String, String> fields, String question) {
        if (pending || closed) {
            return;
        }
        pending = true;
        controls();
        status.setText("Ожидание ответа…");
        // The CSRF token is added straight into the caller's map and only for posts; a reload
        // sends no fields at all.
        if (fields != null) {
            fields.put("csrfmiddlewaretoken", csrf);
        }
        network.execute(() -> {
            try {
                // A null map means a reload through api.data; any map is posted through
                // api.formData.
                JSONObject data =
                        fields == null ? api.data(route) : api.formData(route, fields);
                activity.runOnUiThread(() -> {
                    // The dialog may have been dismissed while the request ran, so a late result
                    // is dropped.
                    if (closed) {
                        return;
                    }
                    pending = false;
                    // An error response shows its text and leaves unknown and leadSaved as they
                    // were.
                    if (data.has("error")) {
                        status.setText(data.optString("error"));
                        controls();
                        return;
                    }
                    // Any successful response clears unknown. leadSaved is taken from every
                    // response, and a missing key reads as false.
                    unknown = false;
                    leadSaved = data.optBoolean("lead_saved");
                    // A reload rebuilds the conversation from scratch: the greeting first, then
                    // each stored message labelled as the user when its role is "user" and as the
                    // assistant otherwise.
                    if (fields == null) {
                        conversation.removeAllViews();
                        conversation.addView(text(data.optString("greeting")));
                        JSONArray serverMessages = data.optJSONArray("messages");
                        if (serverMessages != null) {
                            for (int i = 0; i < serverMessages.length(); i++) {
                                JSONObject item = serverMessages.optJSONObject(i);
                                if (item != null) {
                                    append(
                                            item.optString("role").equals("user")
                                                    ? "Вы"
                                                    : "ИИ-помощник",
                                            item.optString("text"),
                                            item.optJSONArray("products"));
                                }
                            }
                        }
                    } else {
                        // Only a question post carries the question text; a lead post adds just
                        // the assistant's reply.
                        if (question != null) {
                            append("Вы", question, null);
                            message.setText("");
                        }
                        append(
                                "ИИ-помощник",
                                data.optString("text"),
                                data.optJSONArray("products"));
                        // Interest and budget from the server fill the lead form only when they
                        // are non-empty, so an empty value never wipes what the user typed.
                        if (!data.optString("interest").isEmpty()) {
                            interest.setText(data.optString("interest"));
                        }
                        if (!data.optString("budget").isEmpty()) {
                            budget.setText(data.optString("budget"));
                        }
                    }
                    status.setText(
                            leadSaved
                                    ? "Запрос менеджеру сохранён"
                                    : "ИИ может ошибаться. Условия покупки подтверждает менеджер.");
                    controls();
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> {
                    if (closed) {
                        return;
                    }
                    // pending is always released. A failed reload keeps unknown as it was, so a
                    // failed reload that follows a failed post still leaves sending blocked.
                    pending = false;
                    // A failed post may still have reached the server, so sending stays blocked until reloaded.
                    unknown = fields != null || unknown;
                    status.setText(
                            unknown
                                    ? "Ответ не получен. Нажмите «Проверить диалог» перед повторной отправкой."
                                    : "Не удалось открыть чат. Проверьте подключение.");
                    controls();
                });
            }
        });
    }

    /**
     * Adds one "author: text" line and then up to two product buttons. Tapping a product button
     * dismisses the chat and passes the product's path to the open callback.
     */
    private void append(String author, String message, JSONArray products) {
        conversation.addView(text(author + ": " + message));
        if (products == null) {
            return;
        }
        // Only the first two array slots are looked at. With five products, slots 0 and 1 are
        // checked, and a null or rejected entry among them is skipped without moving on to slot 2.
        for (int i = 0; i < Math.min(2, products.length()); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) {
                continue;
            }
            String productPath;
            // A URL that NativeTransport.path rejects with a RuntimeException gets no button. The
            // accepted path is held in a local so the click lambda can capture it.
            try {
                productPath = NativeTransport.path(product.optString("url"));
            } catch (RuntimeException unsafe) {
                continue;
            }
            conversation.addView(button(
                    product.optString("name"),
                    () -> {
                        // Dismissing first marks the dialog closed and stops its worker before the
                        // caller's open handler runs.
                        dismiss();
                        open.accept(productPath);
                    }));
        }
    }
}
