/*
 * Splits a simple polygon, given as points added one at a time through setOffset, into triangles
 * by ear clipping, and hands out each triangle's corner coordinates through size and sample.
 * Points live in two parallel coordinate arrays; triangulate puts them in a working outline with
 * positive signed area, cuts convex ears whose triangle holds no other outline point, and records
 * each triangle in an edge table that remembers the triangle on each side of every undirected
 * edge. legalizeEdges pops dirty interior edges from that table and flips the diagonal when the
 * flip gives a smaller thinness value. The static members build call sites that resolve their real
 * target lazily from a keyed member descriptor and cache each result per slot.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Triangulator implements Sampler2
{
 /**
  * Tolerance used both as the step for moving duplicate points and as the minimum doubled area a
  * corner needs before it may be cut as an ear.
  */
 static final float EPSILON = 1.0e-6f;

 /**
  * Coordinates of the added points; xs[i] and ys[i] together form point i, and only the first
  * count entries are in use.
  */
 private float[] xs;
 private float[] ys;
 private int     count;

 /**
  * Undirected edges of the current triangulation; only the first edgeCount entries are live, and
  * removal reorders them.
  */
 private Edge[] edges;
 private int    edgeCount;

 /**
  * Working outline of point indices during triangulate; only its first "remaining" entries are
  * meaningful, and it is set to null once the outline is used up.
  */
 private int[] order;
 private Triangle[] triangles;
 private int triangleCount;

 /**
  * Grows by EPSILON after every duplicate, so later duplicates are moved further than earlier
  * ones.
  */
 private float dupOffset = EPSILON;

 /**
  * Per-slot member cache: a slot starts as a descriptor String (or a ready Class) and is replaced
  * by the resolved Class, Method or Field on first use.
  */
 private static final Object[] cachedRefs = new Object[5];
 /**
  * Readable descriptor for each slot, filled by decryptName the first time its slot is asked for.
  */
 private static final String[] cachedNames = new String[5];

 static
 {
  initCache();
 }

 /**
  * Each growable array starts with room for 100 entries and doubles when it fills.
  */
 public
 Triangulator()
 {
  super( );

  this.xs = new float[100];
  this.ys = new float[100];
  this.count = 0;
  this.edges = new Edge[100];
  this.edgeCount = 0;
  this.triangles = new Triangle[100];
  this.triangleCount = 0;
 }

 /**
  * Does nothing; stored points and triangles stay as they are.
  */
 @Override
 public void
 reset( ) { }

 /**
  * Appends one point; a point equal to an earlier one is first moved up in y. For example, adding
  * (0,0) twice stores the second as (0,1.0e-6) and raises dupOffset to 2.0e-6.
  */
 @Override
 public void
 setOffset( float aX, float aY )
 {
  // a point that repeats an earlier one is moved up a little, by a growing amount
  for ( int i = 0; i < this.count; ++i )
  {
   // Later comparisons in this loop use the already moved y, so a moved point is checked again
   // against the rest of the stored points.
   if ( ( this.xs[ i ] == aX ) && ( this.ys[ i ] == aY ) )
   {
    aY += this.dupOffset;
    this.dupOffset += EPSILON;
   }
  }

  // Both coordinate arrays are always the same length, so one check covers both; each doubles when
  // count reaches it.
  if ( this.count == this.xs.length )
  {
   float[] grownXs = new float[ this.count * 2 ];

   System.arraycopy( this.xs, 0, grownXs, 0, this.count );
   this.xs = grownXs;

   float[] grownYs = new float[ this.count * 2 ];

   System.arraycopy( this.ys, 0, grownYs, 0, this.count );
   this.ys = grownYs;
  }

  this.xs[ this.count ] = aX;
  this.ys[ this.count ] = aY;
  this.count = ( 1 + this.count );
 }

 /**
  * Number of triangles from the most recent triangulate run, which is also the range of valid
  * aSample values for sample.
  */
 @Override
 public int
 size( )
 {
  return this.triangleCount;
 }

 /**
  * Returns a new two-element {x, y} array for corner aVertexIndex (0 to 2) of triangle aSample.
  */
 @Override
 public float[]
 sample( int aSample, int aVertexIndex )
 {
  float x = this.xs[ this.triangles[ aSample ].vertices[ aVertexIndex ] ];
  float y = this.ys[ this.triangles[ aSample ].vertices[ aVertexIndex ] ];

  float[] point = { x, y };

  return ( float[] ) point;
 }

 /**
  * Runs a full triangulation on every call and reports whether it finished without a
  * ContextException.
  */
 @Override
 public boolean
 isReady( )
 {
  boolean ready = true;

  try
  {
   triangulate( );
  }
  catch ( ContextException e )
  {
   // Only the edge table is cleared on failure; triangles cut before the failure stay counted in
   // triangleCount.
   this.edgeCount = 0;

   ready = false;
  }

  return ready;
 }

 /**
  * Ear clipping over the stored points in their insertion order, which must describe a simple
  * polygon; with fewer than three points it returns at once and leaves earlier results untouched.
  */
 public void
 triangulate( ) throws ContextException
 {
  int remaining = this.count;
  if ( remaining < 3 )
  {
   return;
  }

  this.edgeCount = 0;
  this.triangleCount = 0;

  // The outline holds point indices, reversed when the signed area is not positive, so the ear
  // test can always look for counter-clockwise corners.
  this.order = new int[ remaining ];

  // walk the outline in the direction that gives a positive signed area
  if ( 0.0D < signedArea( ) )
  {
   for ( int i = 0; i < remaining; ++i ) {
    this.order[ i ] = i;
   }

  }
  else
  {
   for ( int i = 0; i < remaining; ++i ) {
    this.order[ i ] = this.count - 1 - i;
   }
  }

  // Allows two full passes around the current outline without finding an ear before giving up; the
  // budget is renewed after each cut.
  int guard = 2 * remaining;

  // Starting at remaining - 1 makes the first attempt use previous = remaining - 1, middle = 0,
  // next = 1.
  int middle = remaining - 1;
  while ( remaining > 2 )
  {
   // no ear was cut in a full round of attempts
   if ( 0 >= guard-- )
    throw new ContextException(
     this, linkedString4( 4163, 319656703574533L ) );
   // Advances the three consecutive outline positions by one with wrap-around; after a cut, the
   // slot at the old middle already holds the next vertex, so the walk continues from there.
   int previous = middle;
   if ( remaining <= previous ) previous = 0;
   middle = previous + 1;
   if ( remaining <= middle ) middle = 0;

   int next = middle + 1;
   if ( remaining <= next ) next = 0;

   // A corner that is reflex, nearly flat or encloses another outline point is skipped, and the
   // loop tries the next position.
   if ( !isEmptyTriangle( previous, middle, next, remaining ) ) {
    continue;
   }

   int first = this.order[ previous ];
   int second = this.order[ middle ];
   int third = this.order[ next ];

   // The triangle array doubles when full, copying the triangleCount live entries.
   if ( this.triangleCount == this.triangles.length )
   {
    Triangle[] grown = new Triangle[ 2 * this.triangles.length ];

    System.arraycopy( this.triangles, 0, grown, 0, this.triangleCount );

    this.triangles = grown;
   }

   // Corners are stored in outline order, which is counter-clockwise, and the three edges below
   // are added in that same direction.
   this.triangles[ this.triangleCount ] = new Triangle( this, first, second, third );

   // Each directed edge tells addEdge which side of the shared undirected edge this triangle lies
   // on.
   addEdge( first, second, this.triangleCount );
   addEdge( second, third, this.triangleCount );
   addEdge( third, first, this.triangleCount );

   this.triangleCount = ( 1 + this.triangleCount );

   // drop the ear's middle vertex from the outline
   int n = middle;
   // Shifts the later outline positions one step left over the cut vertex; the last old slot is
   // left behind but falls outside the shortened outline.
   for ( int i = middle + 1; i < remaining; ++i )
   {
    this.order[ n ] = this.order[ i ];

    ++n;
   }

   --remaining;

   guard = 2 * remaining;
  }

  // Drops the working outline; the triangles and the edge table hold the result.
  this.order = null;
 }

 /**
  * Tests whether outline positions i, j, k form an ear among the first l outline positions: a
  * counter-clockwise corner with doubled area of at least 1.0e-6 and no other outline point inside
  * or on it.
  */
 private boolean
 isEmptyTriangle( int i, int j, int k, int l )
 {
  float ax = this.xs[ this.order[ i ] ];
  float ay = this.ys[ this.order[ i ] ];
  float bx = this.xs[ this.order[ j ] ];
  float by = this.ys[ this.order[ j ] ];
  float cx = this.xs[ this.order[ k ] ];
  float cy = this.ys[ this.order[ k ] ];

  // reject reflex or nearly degenerate corners
  if ( 1.000000E-006F > ( bx - ax ) * ( cy - ay ) - ( by - ay ) * ( cx - ax ) )
  {
   return false;
  }

  // Positions are compared, not coordinates, so only the three corners themselves are exempt from
  // the containment test.
  for ( int m = 0; m < l; ++m )
  {
   if ( ( m == i ) || ( m == j ) || ( m == k ) )
    continue;

   if ( pointInTriangle( ax, ay, bx, by, cx, cy, this.xs[ this.order[ m ] ], this.ys[ this.order[ m ] ] ) )
   {
    return false;
   }
  }

  return true;
 }

 /**
  * Shoelace formula over the points in insertion order; for (0,0), (1,0), (1,1), (0,1) the terms
  * sum to 2 and the result is 1, positive for counter-clockwise order with y pointing up.
  */
 private float
 signedArea( )
 {
  float area = 0.0F;

  int i = this.count - 1;
  for ( int j = 0; j < this.count; ++j )
  {
   // i trails j by one, starting at the last point, so the edge from the last point back to the
   // first is included.
   area += this.xs[ i ] * this.ys[ j ] - this.ys[ i ] * this.xs[ j ];

   i = j;
  }

  return area * 0.5F;
 }

 // product of the squared side lengths over the squared doubled area,
 // or -1 when the triangle is not positively oriented
 private static float
 triangleQuality( float ax, float ay, float bx, float by, float cx, float cy )
 {
  float bcX = cx - bx;
  float bcY = cy - by;
  float caX = ax - cx;
  float caY = ay - cy;
  float cross = bcX * caY - bcY * caX;
  // For the right triangle (0,0), (1,0), (0,1) cross is 1 and the squared sides are 2, 1 and 1,
  // giving 2; thinner triangles give larger values, and cross is clamped to at least 1.0e-6 to
  // keep the division finite.
  if ( cross > 0.0F )
  {
   if ( 1.000000E-006F > cross )
   {
    cross = 1.000000E-006F;
   }

   float abX = bx - ax;
   float abY = by - ay;

   return ( bcX * bcX + bcY * bcY ) * ( caX * caX + caY * caY ) * ( abX * abX + abY * abY ) / ( cross * cross );
  }

  return -1.0F;
 }

 /**
  * Repeatedly takes a dirty edge with a triangle on both sides and swaps it for the other diagonal
  * of the quadrilateral those two triangles form when that lowers the smaller thinness value; it
  * ends when no dirty interior edge is left.
  */
 private void
 legalizeEdges( ) throws ContextException
 {
  Edge edge;
  while ( ( edge = nextDirtyEdge( ) ) != null )
  {
   int lo = edge.lo;
   int hi = edge.hi;
   int triA = edge.triA;
   int triB = edge.triB;

   int farB = -1;
   int farA = -1;

   // the corner of each triangle that is not on the shared edge
   for ( int i = 0; i < 3; ++i )
   {
    int vertex = this.triangles[ triA ].vertices[ i ];
    if ( ( lo == vertex ) || ( hi == vertex ) )
     continue;
    farA = vertex;
    break;
   }

   for ( int i = 0; i < 3; ++i )
   {
    int vertex = this.triangles[ triB ].vertices[ i ];
    if ( ( lo == vertex ) || ( hi == vertex ) )
     continue;
    farB = vertex;
    break;
   }

   // Each triangle must have a corner off the shared edge; otherwise the edge table and triangles
   // disagree.
   if ( ( -1 == farB ) || ( -1 == farA ) )
    throw new ContextException(
     this, linkedString1( 4164, 319656703574533L ) );
   float loX = this.xs[ lo ];
   float loY = this.ys[ lo ];
   float farBX = this.xs[ farB ];
   float farBY = this.ys[ farB ];
   float hiX = this.xs[ hi ];
   float hiY = this.ys[ hi ];
   float farAX = this.xs[ farA ];
   float farAY = this.ys[ farA ];

   // triB runs hi to lo counter-clockwise and triA runs lo to hi, so these orders keep every
   // tested triangle counter-clockwise.
   float before1 = triangleQuality( loX, loY, farBX, farBY, hiX, hiY );
   float before2 = triangleQuality( loX, loY, hiX, hiY, farAX, farAY );
   float after1 = triangleQuality( farBX, farBY, hiX, hiY, farAX, farAY );
   float after2 = triangleQuality( farBX, farBY, farAX, farAY, loX, loY );

   // The current pair must be correctly oriented; a negative value here means the stored triangles
   // are inconsistent.
   if ( ( 0.0F > before1 ) || ( 0.0F > before2 ) )
   {
    throw new ContextException(
     this, linkedString2( 4165, 319656703574533L ) );
   }

   // flipping would give a triangle of the wrong orientation
   if ( ( 0.0F > after1 ) || ( 0.0F > after2 ) )
    continue;

   // Only the better (smaller) value of each pair is compared, and the flip happens only when the
   // new pair's better value is strictly smaller.
   if ( before1 > before2 )
    before1 = before2;
   if ( after1 > after2 )
    after1 = after2;
   if ( before1 <= after1 )
    continue;
   // The old diagonal leaves the table before the two triangles are rewritten around the new
   // diagonal farB to farA.
   removeEdge( lo, hi );

   // Both triangles keep their array slots and are rewritten counter-clockwise, so their indices
   // in the edge table stay valid.
   this.triangles[ triA ].vertices[ 0 ] = farB;
   this.triangles[ triA ].vertices[ 1 ] = hi;
   this.triangles[ triA ].vertices[ 2 ] = farA;

   this.triangles[ triB ].vertices[ 0 ] = farB;
   this.triangles[ triB ].vertices[ 1 ] = farA;
   this.triangles[ triB ].vertices[ 2 ] = lo;

   // Re-adding the four outer edges updates which triangle lies on each side and marks them dirty
   // so they are checked again.
   addEdge( farB, hi, triA );
   addEdge( hi, farA, triA );
   addEdge( farA, farB, triA );
   addEdge( farA, lo, triB );
   addEdge( lo, farB, triB );
   addEdge( farB, farA, triB );

   // The new diagonal was just chosen, so its dirty mark from addEdge is cleared to keep it from
   // being tested right away.
   setEdgeDirty( farB, farA, false );
  }
 }

 /**
  * Linear scan for the first dirty edge; every dirty edge it passes is cleared, including boundary
  * edges that have only one triangle and are never returned.
  */
 private Edge
 nextDirtyEdge( )
 {
  for ( int i = 0; i < this.edgeCount; ++i )
  {
   Edge edge;
   if ( ( edge = this.edges[ i ] ).dirty )
   {
    edge.dirty = false;

    if ( ( edge.triA >= 0 ) && ( edge.triB >= 0 ) )
    {
     return edge;
    }
   }
  }

  return null;
 }

 /**
  * Forgets all points, edges and triangles while keeping the allocated arrays and the current
  * dupOffset.
  */
 public void
 reset2( )
 {
  this.count = 0;
  this.edgeCount = 0;
  this.triangleCount = 0;
 }

 /**
  * Records that triangle k lies on edge i to j; the side depends on the direction, so i < j fills
  * triA and i > j fills triB, and an existing edge keeps the triangle on its other side.
  */
 private void
 addEdge( int i, int j, int k )
 {
  int triA = -1;
  int triB = -1;
  int index;
  Edge edge;
  // Looking up first keeps one entry per undirected edge even though each interior edge is added
  // once from each adjacent triangle.
  if ( ( index = findEdge( i, j ) ) < 0 )
  {
   if ( this.edgeCount == this.edges.length )
   {
    Edge[] grown = new Edge[ 2 * this.edges.length ];

    System.arraycopy( this.edges, 0, grown, 0, this.edgeCount );

    this.edges = grown;
   }

   // A new edge starts with no triangle on either side before the given side is filled in below.
   edge = this.edges[ this.edgeCount++ ] = new Edge( this );
  }
  else
  {
   edge = this.edges[ index ];

   triA = edge.triA;
   triB = edge.triB;
  }

  // the triangle goes on the side given by the direction of the edge
  int lo;
  int hi;
  if ( i < j )
  {
   lo = i;
   hi = j;

   triA = k;
  }
  else
  {
   lo = j;
   hi = i;

   triB = k;
  }

  edge.lo = lo;
  edge.hi = hi;
  edge.triA = triA;
  edge.triB = triB;

  // Every add or update marks the edge for the next legalizeEdges pass.
  edge.dirty = true;
 }

 /**
  * Deletes edge i to j by moving the last live edge into its slot, so edge order is not preserved.
  */
 private void
 removeEdge( int i, int j ) throws ContextException
 {
  int k;
  if ( 0 > ( k = findEdge( i, j ) ) )
    throw new ContextException(
     this, linkedString0( 4161, 319656703574533L ) );
  this.edges[ k ] = this.edges[ ( --this.edgeCount ) ];
 }

 /**
  * Sets the dirty flag of an existing edge; a missing edge raises a ContextException.
  */
 void
 setEdgeDirty( int i, int j, boolean aDirty ) throws ContextException
 {
  int k;
  if ( 0 > ( k = findEdge( i, j ) ) )
    throw new ContextException(
     this, linkedString3( 4162, 319656703574533L ) );
  this.edges[ k ].dirty = aDirty;
 }

 /**
  * Linear search for the undirected edge between i and j, returning its slot or -1; the pair is
  * first sorted into the lo and hi order that addEdge stores.
  */
 private int
 findEdge( int i, int j )
 {
  int k;
  int l;
  if ( i < j )
  {
   k = i;
   l = j;
  }
  else {
   k = j;
   l = i;
  }

  for ( int m = 0; m < this.edgeCount; ++m )
  {
   if ( ( this.edges[ m ].lo == k ) && ( this.edges[ m ].hi == l ) )
    return m;
  }

  return -1;
 }

 /**
  * Inclusive containment for a counter-clockwise triangle: all three edge cross products must be
  * non-negative, so a point on an edge or corner counts as inside.
  */
 private static boolean
 pointInTriangle( float ax, float ay, float bx, float by, float cx, float cy, float px, float py )
 {
  float f1 = ( cx - bx ) * ( py - by ) - ( cy - by ) * ( px - bx );

  float f2 = ( ax - cx ) * ( py - cy ) - ( ay - cy ) * ( px - cx );

  float f3 = ( bx - ax ) * ( py - ay ) - ( by - ay ) * ( px - ax );

  return ( 0.0D <= f1 ) && ( 0.0D <= f2 ) && ( 0.0D <= f3 );
 }

 /**
  * Looks up, once per class, a static method with the bootstrap signature from linkedType0 and
  * keeps it in cell 1; a lookup failure is kept too and rethrown by get on every later call.
  */
 private static MethodHandle linkedHandle0( )
 {
  CallLinkage linked;
  if ( ( linked = ( CallLinkage ) CallLinkage.cells.get( 1 ) ) == null )
  {
   try
   {
    linked = CallLinkage.keep( 1, MethodHandles.lookup( ).findStatic( Triangulator.class, "", linkedType0( ) ), null );
   }
   catch ( ReflectiveOperationException error )
   {
    linked = CallLinkage.keep( 1, null, CallLinkage.failure( error ) );
   }
   catch ( LinkageError error )
   {
    linked = CallLinkage.keep( 1, null, error );
   }
  }
  return ( MethodHandle ) linked.get( );
 }

 private static MethodType linkedType0( )
 {
  Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
  return MethodType.methodType( CallSite.class, parameters );
 }

 // restores the member names kept in cachedRefs, keyed by bits of aKey
 private static int decryptName( long aKey )
 {
  // The top bits pick the slot; a slot already decoded, or one holding something other than a
  // String, is returned as it is.
  int index = ( int ) ( aKey >>> 46 );
  if ( cachedNames[ index ] != null )
  {
   return index;
  }

  Object cached = cachedRefs[ index ];
  if ( !( cached instanceof String ) )
  {
   return index;
  }

  int shift;
  // The next six bits pick one entry of a fixed table, which is subtracted from each key group
  // below.
  switch ( ( int ) ( aKey >>> 42 & 0x3F ) )
  {
  case 0:
   shift = 23;
   break;
  case 1:
   shift = 62;
   break;
  case 2:
   shift = 2;
   break;
  case 3:
   shift = 50;
   break;
  case 4:
   shift = 34;
   break;
  case 5:
   shift = 44;
   break;
  case 6:
   shift = 57;
   break;
  case 7:
   shift = 14;
   break;
  case 8:
   shift = 51;
   break;
  case 9:
   shift = 37;
   break;
  case 10:
   shift = 32;
   break;
  case 11:
   shift = 12;
   break;
  case 12:
   shift = 53;
   break;
  case 13:
   shift = 59;
   break;
  case 14:
   shift = 0;
   break;
  case 15:
   shift = 54;
   break;
  case 16:
   shift = 9;
   break;
  case 17:
   shift = 30;
   break;
  case 18:
   shift = 41;
   break;
  case 19:
   shift = 58;
   break;
  case 20:
   shift = 21;
   break;
  case 21:
   shift = 19;
   break;
  case 22:
   shift = 49;
   break;
  case 23:
   shift = 47;
   break;
  case 24:
   shift = 40;
   break;
  case 25:
   shift = 1;
   break;
  case 26:
   shift = 16;
   break;
  case 27:
   shift = 11;
   break;
  case 28:
   shift = 25;
   break;
  case 29:
   shift = 61;
   break;
  case 30:
   shift = 24;
   break;
  case 31:
   shift = 33;
   break;
  case 32:
   shift = 29;
   break;
  case 33:
   shift = 63;
   break;
  case 34:
   shift = 13;
   break;
  case 35:
   shift = 6;
   break;
  case 36:
   shift = 46;
   break;
  case 37:
   shift = 39;
   break;
  case 38:
   shift = 35;
   break;
  case 39:
   shift = 17;
   break;
  case 40:
   shift = 36;
   break;
  case 41:
   shift = 8;
   break;
  case 42:
   shift = 5;
   break;
  case 43:
   shift = 15;
   break;
  case 44:
   shift = 48;
   break;
  case 45:
   shift = 60;
   break;
  case 46:
   shift = 18;
   break;
  case 47:
   shift = 28;
   break;
  case 48:
   shift = 7;
   break;
  case 49:
   shift = 3;
   break;
  case 50:
   shift = 43;
   break;
  case 51:
   shift = 38;
   break;
  case 52:
   shift = 10;
   break;
  case 53:
   shift = 27;
   break;
  case 54:
   shift = 52;
   break;
  case 55:
   shift = 22;
   break;
  case 56:
   shift = 56;
   break;
  case 57:
   shift = 31;
   break;
  case 58:
   shift = 45;
   break;
  case 59:
   shift = 42;
   break;
  case 60:
   shift = 4;
   break;
  case 61:
   shift = 26;
   break;
  case 62:
   shift = 55;
   break;
  default:
   shift = 20;
   break;
  }

  // Six 7-bit groups of the key, each reduced by the chosen value modulo 128, form a key that
  // repeats over the characters.
  int[] keyBytes = new int[ 6 ];
  for ( int i = 0; i < 6; ++i )
  {
   int k = ( int ) ( aKey >>> 7 * ( 5 - i ) & 0x7F ) - shift;
   if ( k < 0 )
   {
    k += 128;
   }
   keyBytes[ i ] = k;
  }

  char[] chars = ( ( String ) cached ).toCharArray( );
  for ( int i = 0; i < chars.length; ++i )
  {
   int k = keyBytes[ i % keyBytes.length ];
   // A zero key value stops the loop, leaving the remaining characters unchanged.
   if ( k == 0 )
   {
    break;
   }
   chars[ i ] ^= k;
  }

  // The decoded text is cached, so each slot is decoded at most once.
  cachedNames[ index ] = new String( chars );
  return index;
 }

 /**
  * Produces the message text for one ContextException site; each linkedString method owns its own
  * cell and builds a call site with the (int, long) to String type once.
  */
 private static String linkedString0( int anId, long aKey )
 {
  CallLinkage linked;
  if ( ( linked = ( CallLinkage ) CallLinkage.cells.get( 0 ) ) == null )
  {
   try
   {
    linked = CallLinkage.keep( 0, CallLinkage.site( linkedHandle0( ), MethodHandles.lookup( ), "", linkedType1( ) ), null );
   }
   catch ( LinkageError error )
   {
    linked = CallLinkage.keep( 0, null, error );
   }
  }
  try
  {
   // invokeExact needs the exact static type, so the int and long arguments and the String cast
   // must match linkedType1.
   return ( String ) ( ( CallSite ) linked.get( ) ).getTarget( ).invokeExact( anId, aKey );
  }
  catch ( Throwable thrown )
  {
   // Rethrows whatever the target raised, checked or not, without wrapping it.
   throw CallLinkage.pass( thrown );
  }
 }

 private static MethodType linkedType1( )
 {
  Class[] parameters = { Integer.TYPE, Long.TYPE };
  return MethodType.methodType( String.class, parameters );
 }

 private static String linkedString1( int anId, long aKey )
 {
  CallLinkage linked;
  if ( ( linked = ( CallLinkage ) CallLinkage.cells.get( 2 ) ) == null )
  {
   try
   {
    linked = CallLinkage.keep( 2, CallLinkage.site( linkedHandle0( ), MethodHandles.lookup( ), "", linkedType1( ) ), null );
   }
   catch ( LinkageError error )
   {
    linked = CallLinkage.keep( 2, null, error );
   }
  }
  try
  {
   return ( String ) ( ( CallSite ) linked.get( ) ).getTarget( ).invokeExact( anId, aKey );
  }
  catch ( Throwable thrown )
  {
   throw CallLinkage.pass( thrown );
  }
 }

 private static String linkedString2( int anId, long aKey )
 {
  CallLinkage linked;
  if ( ( linked = ( CallLinkage ) CallLinkage.cells.get( 3 ) ) == null )
  {
   try
   {
    linked = CallLinkage.keep( 3, CallLinkage.site( linkedHandle0( ), MethodHandles.lookup( ), "", linkedType1( ) ), null );
   }
   catch ( LinkageError error )
   {
    linked = CallLinkage.keep( 3, null, error );
   }
  }
  try
  {
   return ( String ) ( ( CallSite ) linked.get( ) ).getTarget( ).invokeExact( anId, aKey );
  }
  catch ( Throwable thrown )
  {
   throw CallLinkage.pass( thrown );
  }
 }

 private static String linkedString3( int anId, long aKey )
 {
  CallLinkage linked;
  if ( ( linked = ( CallLinkage ) CallLinkage.cells.get( 4 ) ) == null )
  {
   try
   {
    linked = CallLinkage.keep( 4, CallLinkage.site( linkedHandle0( ), MethodHandles.lookup( ), "", linkedType1( ) ), null );
   }
   catch ( LinkageError error )
   {
    linked = CallLinkage.keep( 4, null, error );
   }
  }
  try
  {
   return ( String ) ( ( CallSite ) linked.get( ) ).getTarget( ).invokeExact( anId, aKey );
  }
  catch ( Throwable thrown )
  {
   throw CallLinkage.pass( thrown );
  }
 }

 /**
  * Like linkedHandle0 but for the relinking handler type in linkedType2, kept in cell 5.
  */
 private static MethodHandle linkedHandle1( )
 {
  CallLinkage linked;
  if ( ( linked = ( CallLinkage ) CallLinkage.cells.get( 5 ) ) == null )
  {
   try
   {
    linked = CallLinkage.keep( 5, MethodHandles.lookup( ).findStatic( Triangulator.class, "", linkedType2( ) ), null );
   }
   catch ( ReflectiveOperationException error )
   {
    linked = CallLinkage.keep( 5, null, CallLinkage.failure( error ) );
   }
   catch ( LinkageError error )
   {
    linked = CallLinkage.keep( 5, null, error );
   }
  }
  return ( MethodHandle ) linked.get( );
 }

 private static MethodType linkedType2( )
 {
  Class[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };

  return MethodType.methodType( Object.class, parameters );
 }

 // the site's first call resolves the real target and relinks the site to it
 private static CallSite bootstrapCallSite( MethodHandles.Lookup aLookup, String aName, MethodType aType )
 {
  MutableCallSite site = new MutableCallSite( aType );
  try
  {
   // Collects all call arguments into one Object[] so a single handler can serve call sites of any
   // type.
   MethodHandle collector = linkedHandle1( ).asCollector( Object[].class, aType.parameterCount( ) );

   // The site starts out pointing at the handler with lookup, site, name and type bound in front;
   // that handler replaces the target on the first call.
   site.setTarget( MethodHandles.explicitCastArguments( MethodHandles.insertArguments( collector, 0, aLookup, site, aName, aType ), aType ) );
   return site;
  }
  catch ( Exception e )
  {
   throw new RuntimeException( "" + " : " + aName + " : " + aType.toString( ), e );
  }
 }

 private static String linkedString4( int anId, long aKey )
 {
  CallLinkage linked;
  if ( ( linked = ( CallLinkage ) CallLinkage.cells.get( 6 ) ) == null )
  {
   try
   {
    linked = CallLinkage.keep( 6, CallLinkage.site( linkedHandle0( ), MethodHandles.lookup( ), "", linkedType1( ) ), null );
   }
   catch ( LinkageError error )
   {
    linked = CallLinkage.keep( 6, null, error );
   }
  }
  try
  {
   return ( String ) ( ( CallSite ) linked.get( ) ).getTarget( ).invokeExact( anId, aKey );
  }
  catch ( Throwable thrown )
  {
   throw CallLinkage.pass( thrown );
  }
 }

 /**
  * Depth-first search for a declared method in aType and then in each of its interfaces in
  * declaration order, returning the first match or null.
  */
 private static Method findMethod( Class aType, String aName, Class aReturnType, int argTypesSize, Class[] argTypes )
 {
  Method method;
  if ( ( method = matchMethod( aType, aName, aReturnType, argTypesSize, argTypes ) ) != null )
  {
   return method;
  }

  Class[] interfaces = aType.getInterfaces( );
  if ( interfaces != null )
  {
   for ( int i = 0; i < interfaces.length; ++i )
   {
    if ( ( method = findMethod( interfaces[ i ], aName, aReturnType, argTypesSize, argTypes ) ) != null )
    {
     return method;
    }

   }

  }

  return null;
 }

 /**
  * Fills the descriptor slots; slot 1 holds a Class already, so resolveClass returns it without
  * any name lookup.
  */
 private static void initCache( )
 {
  cachedRefs[ 0 ] = "";
  cachedRefs[ 1 ] = Integer.TYPE; cachedNames[ 1 ] = "java/lang/Integer";
  cachedRefs[ 2 ] = "";
  cachedRefs[ 3 ] = "";
  cachedRefs[ 4 ] = "";
 }

 /**
  * Turns the descriptor in a slot into a Method and caches it; a slot that already holds a Method
  * is returned directly.
  */
 private static Method resolveMethod( long aKey )
 {
  int index = decryptName( aKey );
  Object cached = cachedRefs[ index ];
  if ( cached instanceof String )
  {
   // owner, name and the types, each separated by '\b'; the last type is the return type
   String descriptor = cachedNames[ index ];
   int start = descriptor.indexOf( '\b' );
   Class owner = resolveClass( Long.parseLong( descriptor.substring( 0, start ), 36 ) );
   start++;
   int end = descriptor.indexOf( '\b', start );
   String name = descriptor.substring( start, end );
   // Counts the separators after the name. For the layout O\bn\bA\bR\b the loop counts 2 types, A
   // as the only argument and R as the return type, so every type, the last included, must be
   // followed by a separator.
   int typeCount = -1;
   int position = end;
   do { ++typeCount; ++position; } while ( ( position = descriptor.indexOf( '\b', position ) ) > -1 );

   int argCount;
   Class[] argTypes = new Class[ argCount = typeCount - 1 ];
   Class type = null;
   int typeStart = end + 1;
   for ( int i = 0; i < typeCount; ++i )
   {
    int typeEnd = descriptor.indexOf( '\b', typeStart );
    type = resolveClass( Long.parseLong( descriptor.substring( typeStart, typeEnd ), 36 ) );

    if ( i < argCount )
    {
     argTypes[ i ] = type;
    }

    typeStart = typeEnd + 1;
   }

   // First searches declared methods up the superclass chain, stopping at Object.
   Class superType = owner;
   while ( true )
   {
    Method method = matchMethod( superType, name, type, argCount, argTypes );
    if ( method != null )
    {
     cachedRefs[ index ] = method;
     return method;
    }

    if ( superType.getName( ).equals( "java.lang.Object" ) )
    {
     break;
    }

    if ( ( superType = superType.getSuperclass( ) ) == null )
    {
     resolveClass( 253057552433480L );
     break;
    }
   }

   // Then searches the interfaces of each class in the chain, recursively through their own
   // interfaces.
   Class interfaceOwner = owner;
   while ( true )
   {
    Class[] interfaces;
    if ( ( interfaces = interfaceOwner.getInterfaces( ) ) != null )
    {
     for ( int i = 0; i < interfaces.length; ++i )
     {
      Method method = findMethod( interfaces[ i ], name, type, argCount, argTypes );
      if ( method != null )
      {
       cachedRefs[ index ] = method;
       return method;
      }
     }
    }

    if ( interfaceOwner.getName( ).equals( "java.lang.Object" ) )
    {
     break;
    }

    if ( ( interfaceOwner = interfaceOwner.getSuperclass( ) ) == null )
    {
     interfaceOwner = resolveClass( 253057552433480L );
    }
   }

   // No match anywhere is reported as a RuntimeException listing owner, return type, name and
   // argument types.
   StringBuffer message = new StringBuffer( );
   message.append( "NoSuchMethodException in " ).append( owner.getName( ) ).append( ' ' ).append( type.getName( ) ).append( ' ' ).append( name ).append( '(' );
   for ( int i = 0; i < argCount; ++i )
   {
    message.append( argTypes[ i ].getName( ) );

    if ( i + 1 < argCount )
    {
     message.append( ", " );
    }

   }

   message.append( ')' );
   throw new RuntimeException( message.toString( ) );
  }
  else {
   return ( Method ) cached;
  }
 }

 /**
  * Resolves a slot to a Class by name once and caches the Class in place of the String; a load
  * failure becomes a RuntimeException carrying only the original exception text.
  */
 private static Class resolveClass( long aKey )
 {
  Class resolved = null;
  int index = decryptName( aKey );
  Object cached = cachedRefs[ index ];
  try
  {
   if ( cached instanceof String )
   {
    resolved = Class.forName( cachedNames[ index ] );
    cachedRefs[ index ] = resolved;
    return resolved;
   }
  }
  catch ( Exception e )
  {
   throw new RuntimeException( e.toString( ) );
  }

  resolved = ( Class ) cached;
  return resolved;
 }

 /**
  * First declared method of aType with exactly this name, return type and parameter types,
  * compared by identity; inherited methods are not seen here.
  */
 private static Method matchMethod( Class aType, String aName, Class aReturnType, int argTypesSize, Class[] argTypes )
 {
  Class[] parameterTypes;
  Method[] methods = aType.getDeclaredMethods( );
  for ( Method method : methods )
  {
   if ( ( method.getName( ).equals( aName ) ) && ( method.getReturnType( ) == aReturnType ) )
   {
    if ( ( parameterTypes = method.getParameterTypes( ) ).length == argTypesSize )
    {
     boolean match = true;
     for ( int i = 0; i < argTypesSize; ++i )
      if ( parameterTypes[ i ] != argTypes[ i ] )
      {
       match = false;
       break;
      }

     if ( match )
     {
      return method;
     }
    }
   }
  }
  return null;
 }

 /**
  * Runs on the first call of a relinking site: resolves the member named by the key, points the
  * site at it for later calls, then answers this call by spreading the collected arguments into
  * the new handle.
  */
 private static Object invokeLinked( MethodHandles.Lookup aLookup, MutableCallSite aSite, String aName, MethodType aType, Object[] anArguments )
 {
  try
  {
   // the last argument is the key of the member to link to
   MethodHandle handle = createHandle( aLookup, aSite, aName, aType, ( ( Long ) anArguments[ ( anArguments.length - 1 ) ] ).longValue( ) );

   aSite.setTarget( MethodHandles.explicitCastArguments( handle, aType ) );

   return ( Object ) handle.asSpreader( Object[].class, anArguments.length ).invoke( anArguments );
  }
  catch ( Throwable thrown )
  {
   throw rethrow( thrown );
  }
 }

 /**
  * Generic cast that lets any Throwable, checked ones included, leave a method with no throws
  * clause; the return type only lets callers write throw in front.
  */
 private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
 {
  throw ( T ) thrown;
 }

 /**
  * Builds a direct handle to the keyed member, with access chosen by the first character of the
  * call site's name.
  */
 private static MethodHandle createHandle( MethodHandles.Lookup aLookup, MutableCallSite aSite, String aName, MethodType aType, long aKey )
 {
  char c = aName.charAt( 0 );
  Method method = null;
  Field field = null;
  try
  {
   MethodHandle handle;
   // the first character of the name selects the kind of access
   if ( ( c == 't' ) || ( c == '¢' ) || ( c == 'í' ) || ( c == 'c' ) )
   {
    field = resolveField( aKey );

    Class owner = field.getDeclaringClass( );
    String name = field.getName( );
    Class type = field.getType( );

    if ( c == 't' )
    {
     handle = aLookup.findGetter( owner, name, type );
    }
    else
    {
     if ( c == '¢' )
     {
      handle = aLookup.findSetter( owner, name, type );
     }
     else
     {
      if ( c == 'í' )
      {
       handle = aLookup.findStaticGetter( owner, name, type );
      }
      else
      {
       handle = aLookup.findStaticSetter( owner, name, type );
      }

     }

    }

   }
   else
   {
    // Any other first character means a method: y gives a virtual handle, i a static one, and the
    // rest a special one looked up with the owner as caller.
    method = resolveMethod( aKey );

    Class owner = method.getDeclaringClass( );
    String name = method.getName( );
    MethodType methodType = MethodType.methodType( method.getReturnType( ), method.getParameterTypes( ) );

    if ( c == 'y' )
    {
     handle = aLookup.findVirtual( owner, name, methodType );
    }
    else
    {
     if ( c == 'i' )
     {
      handle = aLookup.findStatic( owner, name, methodType );
     }
     else
     {
      handle = aLookup.findSpecial( owner, name, methodType, owner );
     }
    }
   }

   // the trailing key argument is not passed on to the member
   return MethodHandles.dropArguments( handle, aType.parameterCount( ) - 1, long.class );
  }
  catch ( Exception e )
  {
   StringBuilder message = new StringBuilder( ).append( e.getClass( ).getName( ) ).append( " : " ).append( field != null ? field.toString( ) : method != null ? method.toString( ) : " null " ).append( " : " ).append( e.toString( ) );

   throw new RuntimeException( message.toString( ) );
  }
 }

 /**
  * Field counterpart of resolveMethod; the descriptor holds owner, name and type, with no
  * separator after the type.
  */
 private static Field resolveField( long aKey )
 {
  int index = decryptName( aKey );
  Object cached = cachedRefs[ index ];
  if ( cached instanceof String )
  {
   // owner, name and type, separated by '\b'
   String descriptor = cachedNames[ index ];
   int start = descriptor.indexOf( '\b' );
   Class owner = resolveClass( Long.parseLong( descriptor.substring( 0, start ), 36 ) );
   start++;
   int end = descriptor.indexOf( '\b', start );
   String name = descriptor.substring( start, end );
   end++;
   Class type = resolveClass( Long.parseLong( descriptor.substring( end ), 36 ) );

   // Checks each class's declared fields and then its interfaces, walking up to Object before
   // reporting a missing field.
   Class current = owner;
   while ( true )
   {
    Field field = matchField( current, name, type );
    if ( field != null )
    {
     cachedRefs[ index ] = field;
     return field;
    }

    Class[] interfaces = current.getInterfaces( );
    if ( interfaces != null )
    {
     for ( int i = 0; i < interfaces.length; ++i )
     {
      Field inherited = findField( interfaces[ i ], name, type );
      if ( inherited != null )
      {
       cachedRefs[ index ] = inherited;
       return inherited;
      }
     }
    }

    if ( current.getName( ).equals( "java.lang.Object" ) )
    {
     StringBuffer message = new StringBuffer( );
     message.append( "NoSuchFieldException in " ).append( owner.getName( ) ).append( ' ' ).append( type.getName( ) ).append( ' ' ).append( name );
     throw new RuntimeException( message.toString( ) );
    }

    current = current.getSuperclass( );
    if ( current == null )
    {
     current = resolveClass( 253057552433480L );
    }
   }
  }

  return ( Field ) cached;
 }

 /**
  * Depth-first search for a declared field in aType and then in its interfaces, recursively.
  */
 private static Field findField( Class aType, String aName, Class aFieldType )
 {
  Field field;
  if ( ( field = matchField( aType, aName, aFieldType ) ) != null )
  {
   return field;
  }

  Class[] interfaces = aType.getInterfaces( );
  if ( interfaces != null )
  {
   for ( int i = 0; i < interfaces.length; ++i )
   {
    if ( ( field = findField( interfaces[ i ], aName, aFieldType ) ) != null )
    {
     return field;
    }

   }

  }

  return null;
 }

 /**
  * First declared field of aType with this name and exactly this type; inherited fields are not
  * seen here.
  */
 private static Field matchField( Class aType, String aName, Class aFieldType )
 {
  Field[] fields = aType.getDeclaredFields( );
  for ( Field field : fields )
  {
   if ( ( field.getName( ).equals( aName ) ) && ( field.getType( ) == aFieldType ) )
   {
    return field;
   }
  }
  return null;
 }

 /**
  * Holds one resolved value, or the error met while resolving it, for each numbered cell.
  */
 private static final class CallLinkage
 {
  /**
   * Seven cells, each filled at most once by keep and shared by all threads.
   */
  static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>( 7 );
  final Object value;
  final LinkageError error;

  CallLinkage( Object aValue, LinkageError anError )
  {
   this.value = aValue;
   this.error = anError;
  }

  // the first value stored in a cell wins
  static CallLinkage keep( int aCell, Object aValue, LinkageError anError )
  {
   // compareAndSet lets only the first writer fill the cell, so threads that race get back the
   // same stored result.
   cells.compareAndSet( aCell, null, new CallLinkage( aValue, anError ) );
   return cells.get( aCell );
  }

  /**
   * Returns the stored value, or throws the stored error on every call when resolution failed.
   */
  Object get( )
  {
   if ( this.error != null )
   {
    throw this.error;
   }
   return this.value;
  }

  /**
   * Invokes a bootstrap handle with the lookup, name and type and checks that it made a CallSite
   * whose target has exactly the requested type (anArguments[2]); errors pass through, other
   * throwables become a BootstrapMethodError.
   */
  static Object site( MethodHandle aBootstrap, Object... anArguments )
  {
   try
   {
    Object made = aBootstrap.invokeWithArguments( anArguments );
    if ( !( made instanceof CallSite ) )
    {
     throw new ClassCastException( );
    }
    if ( !( ( CallSite ) made ).getTarget( ).type( ).equals( anArguments[ 2 ] ) )
    {
     throw new WrongMethodTypeException( );
    }
    return made;
   }
   catch ( Error error )
   {
    throw error;
   }
   catch ( Throwable thrown )
   {
    throw new BootstrapMethodError( thrown );
   }
  }

  /**
   * Invokes a bootstrap with a Lookup as first parameter and casts its result to the class given
   * in anArguments[2] by passing it through an identity handle.
   */
  static Object constant( MethodHandle aBootstrap, Object... anArguments )
  {
   try
   {
    if ( aBootstrap.type( ).parameterCount( ) < 2
      || aBootstrap.type( ).parameterType( 0 ) != MethodHandles.Lookup.class )
    {
     throw new BootstrapMethodError( );
    }
    return MethodHandles.identity( ( Class<?> ) anArguments[ 2 ] ).invoke( aBootstrap.invokeWithArguments( anArguments ) );
   }
   catch ( Error error )
   {
    throw error;
   }
   catch ( Throwable thrown )
   {
    throw new BootstrapMethodError( thrown );
   }
  }

  /**
   * Maps a reflective exception to the matching LinkageError subclass, falling back to
   * IncompatibleClassChangeError, and reuses a LinkageError cause as it is.
   */
  static LinkageError failure( ReflectiveOperationException aThrown )
  {
   if ( aThrown.getCause( ) instanceof LinkageError )
   {
    return ( LinkageError ) aThrown.getCause( );
   }
   LinkageError error = new IncompatibleClassChangeError( aThrown.getMessage( ) );
   if ( aThrown instanceof IllegalAccessException )
   {
    error = new IllegalAccessError( aThrown.getMessage( ) );
   }
   if ( aThrown instanceof NoSuchMethodException )
   {
    error = new NoSuchMethodError( aThrown.getMessage( ) );
   }
   if ( aThrown instanceof NoSuchFieldException )
   {
    error = new NoSuchFieldError( aThrown.getMessage( ) );
   }
   // The new error's cause is the original cause when there is one, otherwise the reflective
   // exception itself.
   error.initCause( aThrown.getCause( ) == null ? aThrown : aThrown.getCause( ) );
   return error;
  }

  static <T extends Throwable> RuntimeException pass( Throwable aThrown ) throws T
  {
   throw ( T ) aThrown;
  }
 }
}
