// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package net.minecraft.world.food;

/** A player's vanilla hunger: food level 0..20, saturation up to the food level, exhaustion. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F, exhaustionLevel;

    public void setFoodLevel(int v) { foodLevel = Math.max(0, Math.min(20, v)); }
    public void setSaturation(float v) { saturationLevel = Math.max(0.0F, Math.min(foodLevel, v)); }
    public void setExhaustion(float v) { exhaustionLevel = Math.max(0.0F, Math.min(40.0F, v)); }
    public void eat(int nutrition, float saturation) {
        setFoodLevel(foodLevel + nutrition);
        saturationLevel = Math.min(saturationLevel + saturation, foodLevel);
    }
}
