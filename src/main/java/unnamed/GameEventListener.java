package unnamed;

public interface GameEventListener {
    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);

    void onKeyRepeated(int keyCode);

    void onShow();

    void onHide();

    void onClose();

    void onPointerPressed(int x, int y);

    void onDismiss();
}
