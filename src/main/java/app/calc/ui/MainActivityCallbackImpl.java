package app.calc.ui;

/**
 * DialogUtils 回调接口实现类
 */
public class MainActivityCallbackImpl implements DialogUtils.ActionCallback {
    /**
     * The MainActivity this DialogUtils callback is bound to.
     */
    public final com.example.oldmanphone.MainActivity activity;

    /** 构造 */
    public MainActivityCallbackImpl(com.example.oldmanphone.MainActivity a) {
        this.activity = a;
    }

}
