package app.linkage;

public class NoOpEngine implements Engine {
   @Override
   public void stop() {
   }

   @Override
   public int play(float pitch, float gain, boolean loop) {
      return 0;
   }

   @Override
   public boolean setPosition(float position) {
      return false;
   }

   @Override
   public boolean isPlaying() {
      return false;
   }

   @Override
   public int getBufferId() {
      return 0;
   }

   @Override
   public int play(float pitch, float gain, boolean loop, float x, float y, float z) {
      return 0;
   }

   @Override
   public int playAsMusic(float pitch, float gain, boolean loop) {
      return 0;
   }

   @Override
   public float getPosition() {
      return 0.0F;
   }
}
