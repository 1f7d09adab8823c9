package br.com.elmera.aplicativo.gesture;

/**
 * As called by ScaleGesture, true enables a control and false disables it.
 */
public interface IFZoomControl {

    public void zoomLess(boolean enabled);

    public void zoomMore(boolean enabled);

    public void moveUpUpdate(boolean enabled);

    public void moveDownUpdate(boolean enabled);

    public void moveLeftUpdate(boolean enabled);

    public void moveRightUpdate(boolean enabled);

    public void translatePanelVisible(boolean visible);

}
