package app.linkage;

public class PacketFilterModule extends Module
{
    public PacketFilterModule()
    {
        super(Strings.get(4159), 8919359, Category.WARNING, Strings.get(4160));
    }

    @Override
    public void onPacket(PacketEvent event)
    {
        if (event.getPacket().getRawPacket().getClass().getName().toLowerCase().contains(LinkedStrings.classNameFilter))
        {
            event.setCancelled(true);
        }
    }

    @Override
    public void onRender(PacketSendEvent event)
    {
    }

    @Override
    public boolean isToggleable()
    {
        return true;
    }
}
