/*
 * Builds a full-screen blocking page in code when UpgradeGate holds a blocking section, and closes
 * at once otherwise. The page shows a title, the section's message, a status line and one button
 * that starts AppUpdater with that section. It joins AppUpdater.listeners in onCreate and leaves
 * them in onDestroy, so each state change re-renders the button and the status text. Back presses
 * do nothing, so the button is the only action on the page.
 */
package org.torsatra.xiangupdate

/**
 * 强制升级阻塞页——UI 只是 [AppUpdater.state] 的渲染。
 */
class UpgradeBlockActivity : android.app.Activity() {

    private lateinit var button: android.widget.Button
    private lateinit var status: android.widget.TextView

    /**
     * Kept as one field so that the same lambda instance added to AppUpdater.listeners in onCreate
     * is the one removed in onDestroy.
     */
    private val onState: (AppUpdater.State) -> Unit = { s -> render(s) }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a recorded blocking section there is nothing to show, so the page finishes
        // before any view or listener is set up.
        val section = UpgradeGate.blocking ?: return finish()

        // 24 dp in pixels: half of it pads the text rows, and the full value is the padding around
        // the layout and the button's top margin.
        val spacingPx = (24 * resources.displayMetrics.density).toInt()
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(spacingPx, spacingPx, spacingPx, spacingPx)
            setBackgroundColor(android.graphics.Color.WHITE)
            // 让出系统窗口区域,内容不被系统栏盖住。
            fitsSystemWindows = true
        }
        root.addView(android.widget.TextView(this).apply {
            setText(org.torsatra.xiangupdate.R.string.xiang_upgrade_block_title)
            textSize = 22f
            setTextColor(android.graphics.Color.BLACK)
        })
        // 阻塞信息取本次合同带的 message,为 null 才用包内兜底文案。
        root.addView(android.widget.TextView(this).apply {
            text = section.message ?: getString(org.torsatra.xiangupdate.R.string.xiang_upgrade_block_message)
            textSize = 15f
            setTextColor(android.graphics.Color.DKGRAY)
            setPadding(0, spacingPx / 2, 0, 0)
        })
        status = android.widget.TextView(this).apply {
            textSize = 14f
            setTextColor(android.graphics.Color.GRAY)
            setPadding(0, spacingPx / 2, 0, 0)
        }
        root.addView(status)
        button = android.widget.Button(this).apply {
            setText(org.torsatra.xiangupdate.R.string.xiang_upgrade_go)
            setOnClickListener { AppUpdater.start(this@UpgradeBlockActivity, section) }
        }
        root.addView(button, android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = spacingPx })

        setContentView(root)
        // The listener is registered only after button and status exist, because render writes to
        // both lateinit fields. The direct render call then shows the current state without
        // waiting for the next change.
        AppUpdater.listeners += onState
        render(AppUpdater.state)
    }

    override fun onDestroy() {
        AppUpdater.listeners -= onState
        super.onDestroy()
    }

    /** 按更新状态刷新按钮与状态文案。 */
    private fun render(s: AppUpdater.State) {
        val probing = s is AppUpdater.State.Probing
        // The button is disabled while a probe, download or verification runs, and enabled in
        // every other state, including Failed.
        button.isEnabled = !(probing || s is AppUpdater.State.Downloading || s is AppUpdater.State.Verifying)
        button.setText(
            if (s is AppUpdater.State.Failed) org.torsatra.xiangupdate.R.string.xiang_update_retry
            else org.torsatra.xiangupdate.R.string.xiang_upgrade_go,
        )
        // Progress is a whole percentage: done=50 and total=200 give 5000/200=25.
        // coerceAtLeast(1L) keeps a zero total from dividing by zero, and states not listed blank
        // the status line.
        status.text = when (s) {
            is AppUpdater.State.Probing -> getString(org.torsatra.xiangupdate.R.string.xiang_update_probing)
            is AppUpdater.State.Downloading ->
                getString(org.torsatra.xiangupdate.R.string.xiang_update_downloading, (s.done * 100 / s.total.coerceAtLeast(1L)).toInt())
            is AppUpdater.State.Verifying -> getString(org.torsatra.xiangupdate.R.string.xiang_update_verifying)
            is AppUpdater.State.Failed -> getString(org.torsatra.xiangupdate.R.string.xiang_update_failed, s.reason)
            else -> ""
        }
    }

    @Deprecated("无出口是本页的功能;宿主 enableOnBackInvokedCallback=false,平台走的仍是这条")
    override fun onBackPressed() { /* 阻塞页无出口 */ }
}
