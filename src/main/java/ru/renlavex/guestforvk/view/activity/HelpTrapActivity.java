package ru.renlavex.guestforvk.view.activity;

import android.os.Bundle;
import android.widget.TextView;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;

/**
 * Как поставить ловушку: объяснение и ссылка-ловушка пользователя.
 */
public class HelpTrapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_trap);
        initToolBar();
        ((TextView) findViewById(R.id.trapLinkTV)).setText(RestService.getTrapLink(this));
    }
}
