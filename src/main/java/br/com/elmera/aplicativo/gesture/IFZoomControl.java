package br.com.elmera.aplicativo.gesture;

/**
 * As called by ScaleGesture, true enables a control and false disables it, whatever the parameter
 * name.
 */
public interface IFZoomControl {

    public void zoomLess(boolean enabled);

    public void zoomMore(boolean enabled);

    public void moveUpUpdate(boolean enabled);

    public void moveDownUpdate(boolean disabled);

    public void moveLeftUpdate(boolean disabled);

    public void moveRightUpdate(boolean disabled);

    public void translatePanelVisible(boolean visible);

}
