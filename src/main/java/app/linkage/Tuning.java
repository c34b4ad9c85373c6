package app.linkage;

public interface Tuning {
    public static final double MAX_SPEED = 110;
    public static final double MIN_SPEED = 20;
    public static final Palette2 DEFAULTS = new Palette2();

    public void setBrake(double d);

    public void reset();

    public double getThrottle();

    public void setThrottle(double d);

    public double getSpeed();

    public void setSpeed(double d);

    public void start();

    public void stop();

    public double getSteering();

    public void setSteering(double d);

    public void addListener(Event2 la);

    public double getGear();

    public double getRpm();

    public double getOutput();

    public void pause();

    public boolean isRunning();
}
