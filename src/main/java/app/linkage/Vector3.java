/*
 * Mutable three-dimensional double vector whose operations change the instance in place and return
 * nothing; it converts to and from Vec3. A static Component2 array shared by all instances is
 * created with five entries when the class loads.
 */
package app.linkage;

public class Vector3
{

	public double x;
	public double y;
	public double z;

	private static Component2[] blocks;

	static
	{
		if ( getBlocks() == null )
		{
			setBlocks(new Component2[5]);
		}
	}

	public Vector3(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3(Vec3 vector3d)
	{
		x = vector3d.getX();
		y = vector3d.getY();
		z = vector3d.getZ();
	}

	public Vector3()
	{
		x = 0.0D;
		y = 0.0D;
		z = 0.0D;
	}

	public void rotateY(float angle)
	{
		// Rotates in the x–z plane by a radian angle; cosine and sine are narrowed to float. With
		// an angle of π/2, (1,0,0) becomes newz = −1 and newx = 0.
		float cos_phi =  (float) Math.cos(angle);
		float sin_phi =  (float) Math.sin(angle);

		// rotate by y axis - yaw
		double newz =  z*cos_phi - x* sin_phi;
		double newx =  x*cos_phi + z* sin_phi;

		x = newx;
		z = newz;
	}

	public void setY(double y)
	{
		this.y = y;
	}

	public double getY()
	{
		return this.y;
	}

	public void subtract(Vector3 vector3d)
	{
		x -= vector3d.x;
		y -= vector3d.y;
		z -= vector3d.z;
	}

	public double getX()
	{
		return this.x;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	public void translate(double d, double d1, double d2)
	{
		x += d;
		y += d1;
		z += d2;
	}

	public double dot(Vector3 vector3d)
	{
		return ((x * vector3d.x + y * vector3d.y) + z * vector3d.z);
	}

	public static void setBlocks(Component2[] newBlocks)
	{
		blocks = newBlocks;
	}

	public void rotateX(float angle)
	{
		// Rotates in the y–z plane and leaves x unchanged.
		float cos_phi =  (float) Math.cos(angle);
		float sin_phi =  (float) Math.sin(angle);

		// rotate by x axis - pitch
		double newz =  z*cos_phi - y* sin_phi;
		double newy =  y*cos_phi + z* sin_phi;

		y = newy;
		z = newz;
	}

	public void scale(double d)
	{
		x *= d;
		y *= d;
		z *= d;
	}

	public Vec3 toVec3()
	{
		Vec3 vec = Vec3.of(x,y,z);
		return vec;
	}

	public double getZ()
	{
		return z;
	}

	public void add(Vector3 vector3d)
	{
		x += vector3d.x;
		y += vector3d.y;
		z += vector3d.z;
	}

	public void setZ(double z)
	{
		this.z = z;
	}

	public double length()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}

	public void subtractComponents(double x, double y, double z)
	{
		this.x -= x;
		this.y -= y;
		this.z -= z;
	}

	public void cross(Vector3 vector3d, Vector3 vector3d1)
	{
		// Writes the cross product of the two arguments into this vector. All three values are
		// computed before any field is set, so this may be one of the arguments. (1,0,0) × (0,1,0)
		// gives (0,0,1).
		double d2 = vector3d.y * vector3d1.z - vector3d.z * vector3d1.y;
		double d3 = vector3d1.x * vector3d.z - vector3d1.z * vector3d.x;
		double d4 = vector3d.x * vector3d1.y - vector3d.y * vector3d1.x;
		x = d2;
		y = d3;
		z = d4;
	}

	public double distanceTo(Vector3 vector3d)
	{
		double d2 = vector3d.x - x;
		double d3 = vector3d.y - y;
		double d4 = vector3d.z - z;
		return Math.sqrt(d2 * d2 + d3 * d3 + d4 * d4);
	}

	public void normalize()
	{
		// For a zero vector, d is infinite and each component becomes NaN.
		double d = 1.0D / length();
		x *= d;
		y *= d;
		z *= d;
	}

	public static Component2[] getBlocks()
	{
		return blocks;
	}
}
