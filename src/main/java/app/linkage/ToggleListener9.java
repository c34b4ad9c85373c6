package app.linkage;

class ToggleListener9 implements EventListener
{
  final EntityTracers owner;

  ToggleListener9(EntityTracers owner)
  {
    this.owner = owner;
  }

  @Override
  public void onUpdate(Event event)
  {
    if (EntityTracers.getPrimaryBatch(this.owner) != null) {
      EntityTracers.getPrimaryBatch(this.owner).setEnabled(EntityTracers.getEnabledSetting(this.owner).getAngle().booleanValue());
      EntityTracers.getSecondaryBatch(this.owner).setEnabled(EntityTracers.getEnabledSetting(this.owner).getAngle().booleanValue());
    }
  }
}
