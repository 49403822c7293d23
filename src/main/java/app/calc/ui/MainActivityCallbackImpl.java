package app.calc.ui;

/**
 * ContactUtils 回调接口实现类
 */
public class MainActivityCallbackImpl implements ContactUtils.ActionCallback {
    /**
     * The MainActivity this ContactUtils callback is bound to.
     */
    public final com.example.oldmanphone.MainActivity activity;

    /** 构造 */
    public MainActivityCallbackImpl(com.example.oldmanphone.MainActivity a) {
        this.activity = a;
    }

}
