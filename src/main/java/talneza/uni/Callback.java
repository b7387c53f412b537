package talneza.uni;

/**
 * UniBridge calls onSuccess or onFail first, then onComplete with the same JSON.
 */
public interface Callback {
    // 成功的回调
    void onSuccess(String json);
    // 失败的回调
    void onFail(String json);
    // 无论成功, 失败, 都会回调
    void onComplete(Boolean success, String json);
}
