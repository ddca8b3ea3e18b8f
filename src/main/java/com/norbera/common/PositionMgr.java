/*
 * Finds walking routes over zoned floor maps and turns them into JSON step lists. GetShortestRoute
 * runs an A* search inside one map, where the nodes are door points computed from overlapping zone
 * rectangles, then prunes the path, serializes it and caches it. FindRouteHelper walks the graph
 * of map-to-map connections depth first, and FindRouteInVenue2 keeps the chain with the smallest
 * summed straight-line distance. CreateStepsWithinVenue turns a chain into per-map steps built by
 * CreateStep, and GetRouteObject joins two venues through their quickest exit and entrance. All
 * lookups share the maps table fetched at construction, and maxDepth is instance state that is
 * reset at the start of each connection search.
 */
package com.norbera.common;

import com.norbera.common.Data.MapsData;
import com.norbera.common.Table.MapFilesTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionMgr
{
	
	/**
	 * Gate checked first in GetShortestRoute. When it is false, that method returns false at once
	 * and writes no error.
	 */
	private boolean bEnableRoute = true;
	/**
	 * Cache of serialized routes keyed "mappath-sx:sy-ex:ey", for example "floor1-10:20-30:40". An
	 * entry is written only after a successful search, and nothing here removes entries.
	 */
	protected HashMap<String,String> routeSolutions = new HashMap<String,String>();
	
	private MapsData mapsData = new MapsData();
    /**
     * Shallowest connection depth at which FindRouteHelper has reached the destination map, or -1
     * if it has not reached it yet. FindRouteInVenue2 resets it before each search. While it is
     * set, recursive calls deeper than it return without exploring.
     */
    private int maxDepth = -1;
    /**
     * Fetched once by the "maps" name. Every routing method either checks it for null or calls it.
     */
    private MapsTable mapsTable;

	public PositionMgr()
	{		
	     mapsData = new MapsData();
	     mapsTable = (MapsTable)App.data().getTable("maps");
	}
	
	public MapsData GetMapsData() {
		return mapsData;
	}

	
	public MapsTable GetMapsTable() {
		return mapsTable;
	}


	/**
	 * Computes a walkable path from sp to ep on one map and writes it to route[0] as JSON text of
	 * {x, y, zoneid} points. On failure it writes error[0] and returns false. Both arrays need at
	 * least one slot. An endpoint that lies in no zone is snapped through
	 * GetZoneAndAccessForPoint, and the snapped access points become extra path points labelled
	 * entrypoint and exitpoint.
	 */
	public boolean GetShortestRoute(String mappath, EPPoint sp, EPPoint ep, String[] route, String[] error) {
		
		if (bEnableRoute == false) {
			return false;
		}
		// Currently using this to implement generic cached shortest path solution
		String idx = mappath + "-" + sp.x + ":" + sp.y + "-" + ep.x + ":" + ep.y;
		
		// A cached route is copied into route[0], but the search below still runs. On success it
		// overwrites both route[0] and this cache entry.
		if (routeSolutions.containsKey(idx)) {
			route[0] = routeSolutions.get(idx);
		}
		
		EPZonePoint start = new EPZonePoint();
		ArrayList<EPZone> possibleStartZones = new ArrayList<EPZone> ();
		EPZonePoint end = new EPZonePoint();
		ArrayList<EPZone> possibleEndZones = new ArrayList<EPZone> ();

		if (mapsTable != null) {
			start.zoneid =  "start";
			start.x = sp.x;
			start.y = sp.y;
			end.zoneid = "goal";
			end.x = ep.x;
			end.y = ep.y;	
			
			EPZonePoint possibleStartAccess = new EPZonePoint();
			EPZonePoint possibleEndAccess = new EPZonePoint();
			
			// possibleStartAccess is passed only to the nearest-walkable fallback, which runs when
			// the start lies in no zone. The entrypoint label is applied either way, and IsSet
			// decides later whether the point is used.
			if (GetZoneAndAccessForPoint(mappath, start.x, start.y, possibleStartZones, possibleStartAccess, error)) {

				possibleStartAccess.zoneid = "entrypoint";
				if (GetZoneAndAccessForPoint(mappath, end.x, end.y, possibleEndZones, possibleEndAccess, error)) {
				
					possibleEndAccess.zoneid = "exitpoint";
					
					// Every set is keyed by "x:y", so two points with the same coordinates but
					// different zone ids count as one node.
					String key = start.x + ":" + start.y;
					TStrZonePointMap openSet = new TStrZonePointMap ();
					TStrZonePointMap closedSet= new TStrZonePointMap ();
					TStrZoneMap zonesExamined = new TStrZoneMap();
					openSet.put(key, start);
			
					EPZonePoint lastPoint;
					// The heuristic aims at the snapped exit access point when the goal lies
					// outside all zones, because the search only moves between points on zones.
					if(possibleEndAccess.IsSet()) {
						lastPoint = possibleEndAccess;
					}
					else {
						lastPoint = end;
					}
			
					// cameFromArr is a flat list of expanded nodes, in the order each first
					// improved a neighbor; it is not a parent map. ProcessCameFromArr later cuts
					// the detours out of it. cameFromSet mirrors it so membership can be tested by
					// key.
					ArrayList<EPZonePoint> cameFromArr = new ArrayList<EPZonePoint>();
					TStrZonePointMap cameFromSet = new TStrZonePointMap ();
				
					TStrDoubleMap gScore = new TStrDoubleMap ();
					gScore.put(key,  0.0 );
					
					TStrDoubleMap fScore = new TStrDoubleMap ();
					// For the start node, g is 0, so f is just the straight-line distance to
					// lastPoint.
					fScore.put(key,  heuristic_cost_estimate(start, lastPoint)); 

			
					while(openSet.size() > 0) {
						// Selection ranks each node by its stored fScore plus the heuristic added
						// once more (see GetNodeWithLowestFScore). The returned object is a copy,
						// so the key is rebuilt from its coordinates.
						EPZonePoint current = GetNodeWithLowestFScore(openSet, fScore, lastPoint);
						String currentKey = current.x + ":" + current.y;

						ArrayList<EPZone> currentZones = new ArrayList<EPZone>();
						EPZonePoint access = new EPZonePoint();
						// The goal test runs only when this node's zones are found. Zones are
						// compared with the end zones by id, so entering any zone that contains
						// the goal ends the search.
						if (GetZoneAndAccessForPoint(mappath, current.x, current.y, currentZones, access, error)) {

							for (int i = 0; i < currentZones.size(); i ++) {
								EPZone currentZone = currentZones.get(i);
								if (TestCurrentZoneInEndZones(possibleEndZones, currentZone)) {
								
									// The path is assembled in this order: the current node, then
									// the entry access if the current node is the start itself,
									// then the exit access, then the goal. If the start shares a
									// zone with the goal, the first pass gives [start,
									// (entrypoint), (exitpoint), goal].
									cameFromArr.add(current);
									cameFromSet.put(currentKey, current);
									
									// We reached the entrance point from start.  Connect to that point
									if ((current.zoneid.equals("start")) && (possibleStartAccess.IsSet()==true)) {
										cameFromArr.add(possibleStartAccess);
									}
									if (possibleEndAccess.IsSet()) {
										String endPointKey = possibleEndAccess.x + ":" + possibleEndAccess.y;
										// The exit access takes the id of the matched zone.
										// ProcessCameFromArr then treats it as a real zone point
										// rather than a marker.
										possibleEndAccess.zoneid = currentZone.zoneid;
										cameFromArr.add(possibleEndAccess);
										cameFromSet.put(endPointKey, possibleEndAccess);
									}
									String endKey = end.x + ":" + end.y;
		
									cameFromArr.add(end);
									cameFromSet.put(endKey, end);

		
									// Pruning runs before serialization, so the cached text holds
									// the pruned path.
									ProcessCameFromArr(cameFromArr, mappath);
									// The text is built by concatenation, giving for example
									// [{"x":10, "y":20, "zoneid":"start"},{"x":30, "y":40,
									// "zoneid":"goal"}].
									route[0] = "[";
									for(int pointIdx=0; pointIdx < cameFromArr.size(); pointIdx++) {
										if (pointIdx > 0) {
											route[0] = route[0] + ",";
										}
										route[0] = route[0] + "{\"x\":";
										route[0] = route[0] + cameFromArr.get(pointIdx).x;
										route[0] = route[0] + ", \"y\":"; 
										route[0] = route[0] + cameFromArr.get(pointIdx).y;
										route[0] = route[0] + ", \"zoneid\":";
										route[0] = route[0] + "\"" + cameFromArr.get(pointIdx).zoneid + "\"";
										route[0] = route[0] + "}";
									}
									route[0] = route[0] + "]";
									
									// Now we have a solution, cache it for later.					
									routeSolutions.put(idx, route[0]);
									
									return true;
								}			
							}
						}
						// The node is closed before its neighbors are scanned, so a neighbor with
						// the same x:y key is skipped below.
						openSet.remove(currentKey); 
						closedSet.put(currentKey, current);
			
						// Neighbors are keyed by "x:y", so door points found twice collapse into
						// one entry.
						TStrZonePointMap neighbors = new TStrZonePointMap ();
			
						// Do not expand the neighbors until we have joined the exit points from start to room 
						if (possibleStartAccess.IsSet()) {
							// Only remove the possible start access if we have processed the current position to it!
							String entryPointKey = possibleStartAccess.x + ":" + possibleStartAccess.y;
							// The neighbor gets a copy because clear() on the following line
							// resets possibleStartAccess. After this first expansion IsSet is
							// false, so every later node expands through zone exit points.
							EPZonePoint entryPointCopy = new EPZonePoint();
							entryPointCopy.x = possibleStartAccess.x;
							entryPointCopy.y = possibleStartAccess.y;
							entryPointCopy.zoneid = possibleStartAccess.zoneid; // eg "entrypoint"
							neighbors.put(entryPointKey, entryPointCopy);
							possibleStartAccess.clear();
	
						}
						else {
							// First time running into this zone absolutely add all exit points to it
							for (int i = 0; i < currentZones.size(); i ++) {
								// zonesExamined lets each zone add its exit points only once per
								// search, from the first node found in it. Later nodes in the same
								// zone add no neighbors through it.
								if (!zonesExamined.containsKey(currentZones.get(i).zoneid)) {
									zonesExamined.put(currentZones.get(i).zoneid, currentZones.get(i));
							
									ArrayList<Map<String,String>> zones = new ArrayList<Map<String,String>>();
					 	
									// Door points are computed between the current zone and every
									// zone whose rectangle intersects it. exitPoints is shared
									// across those zones, so earlier points are put again under
									// the same keys.
									if (mapsTable.GetIntersectingZones(mappath, currentZones.get(i).rect.x1, currentZones.get(i).rect.y1, currentZones.get(i).rect.x2, currentZones.get(i).rect.y2, zones, error)) {
										ArrayList<EPZonePoint> exitPoints = new ArrayList<EPZonePoint>();
										for (int j = 0; j < zones.size(); j ++) {
											EPZone zoneData = new EPZone();
											mapsTable.ConvertMapDataToZone(zones.get(j), zoneData);
										
											GetExitPointsForZone(currentZones.get(i), zoneData, exitPoints);
										
											for (int k = 0; k < exitPoints.size(); k++) {
												String exitPointKey = exitPoints.get(k).x + ":" + exitPoints.get(k).y;
											
												neighbors.put(exitPointKey, exitPoints.get(k));
											}
										}
									}
								}	
							}
						}
				
				
						for (Map.Entry<String, EPZonePoint> entry : neighbors.entrySet()) {
							String neighborKey = entry.getKey();
							EPZonePoint neighborPoint = entry.getValue();
					    	
							// Closed nodes are final and are never reopened.
							if (closedSet.get(neighborKey) != null) {
								continue;
							}
					    	
							// gScore holds an entry for the current node, because every node gets
							// a g when it is put into the open set, and the start node gets 0.
							double tmpScore = gScore.get(currentKey) + GetDistanceBetweenPoints(current, neighborPoint);
					    	
							// A new node is always accepted. A node already open is updated only
							// when the new path is strictly shorter.
							if (PointInSet(neighborPoint, openSet) == false) {
								openSet.put(neighborKey, neighborPoint);
							} else if (tmpScore >= gScore.get( neighborKey )) {
								continue;
							}
					    	
							// The current node is appended to cameFromArr at most once, the first
							// time it improves a neighbor.
							if (PointInSet(current, cameFromSet)== false) {
								cameFromArr.add(current);
								cameFromSet.put(currentKey, current);
							}
							gScore.put(neighborKey, tmpScore);
							// f is g plus the straight-line distance to lastPoint.
							fScore.put(neighborKey, gScore.get(neighborKey) + heuristic_cost_estimate(neighborPoint, lastPoint));
					    	
						}
					}
					// Reached when the open set empties before any node lands in an end zone.
					error[0] = "Could not find valid walkable route to destination";
				}
				else {
					error[0] = "GetWalkableZoneForPoint failed endZone";					
				}
			}	
			else {
				error[0] = "GetWalkableZoneForPoint failed startZone";					
			}
		}
		else {
			error[0] = "Unable to create maps table";
		}
		return false;
	}

	/**
	 * Fills zones with the zones that contain (x, y). If there are none, it asks for the nearest
	 * walkable zone and its access point, which is written to nearest. The error text is prefixed
	 * only when both lookups fail, and nearest is left untouched when the direct lookup succeeds.
	 */
	private boolean GetZoneAndAccessForPoint(String mappath, int x, int y, ArrayList<EPZone> zones, EPZonePoint nearest, String[] error) {
		if (mapsTable.GetZonesForPoint(mappath, x, y, zones, error)) {
			return true;
		}
		else {				
			if (mapsTable.GetNearestWalkableZone(mappath, x, y, nearest, zones, error)) {
				return true;
			}
			error[0] = "GetZonesForPoint failed: " + error[0];
		}
		return false;
	}
	
	private static final double WORLD_DISTANCE_MULTIPLIER = 1.0;

	/**
	 * Euclidean distance scaled by WORLD_DISTANCE_MULTIPLIER. From (0,0) to (3,4), for example, it
	 * gives 5.0.
	 */
	private double heuristic_cost_estimate(EPPoint start, EPPoint goal) {
		double x = Math.abs(start.x - goal.x);
		double y = Math.abs(start.y - goal.y);
		double d = Math.sqrt( x*x + y*y );
		return d * WORLD_DISTANCE_MULTIPLIER;
	}

	/**
	 * Scans the whole open set and ranks each node by its stored fScore plus its straight-line
	 * distance to goal. It returns a new point with the best node's fields. Ties keep the first
	 * entry in map iteration order, and if no score is below 1e9 the returned point has nothing
	 * copied into it.
	 */
	private EPZonePoint GetNodeWithLowestFScore(TStrZonePointMap openSet, TStrDoubleMap fScore, EPZonePoint goal) {
		double lowest = 1000000000.0;		
		EPZonePoint x = new EPZonePoint();
		
		for (Map.Entry<String, EPZonePoint> entry : openSet.entrySet()) {
			String key = entry.getKey();
			EPZonePoint nodePt = entry.getValue();

			double f_score = fScore.get( key ) + heuristic_cost_estimate(nodePt, goal);
			
			if (f_score < lowest) {
				lowest = f_score;
				x.x = nodePt.x;
				x.y = nodePt.y;				
				x.zoneid = nodePt.zoneid;
			}
		}
		return x;
	}

	/**
	 * Matches by zoneid alone. The first equal id returns true, and an empty list gives false.
	 */
	private boolean TestCurrentZoneInEndZones(ArrayList<EPZone> zones, EPZone zone) {
		for (int i = 0; i < zones.size(); i++) {
			if (zones.get(i).zoneid.equals(zone.zoneid)) {
				return true;
			}
		}	
		return false;
	}

	// Removes redundant zone hops and loops from the path
	private void ProcessCameFromArr(ArrayList<EPZonePoint> path, String mappath)
	{
		// Reversing puts the goal first, so detours are cut working back from the goal. The second
		// reverse restores the order from start to goal.
		Collections.reverse(path);
		
		for (int idx = 0; idx < path.size(); idx++) {
			String zoneid = path.get(idx).zoneid;
			// Only pairs of neighboring points that both carry real zone ids are examined. Points
			// labelled start, goal, entrypoint or exitpoint are never removed here.
			if (!zoneid.equals("exitpoint") && 
				!zoneid.equals("goal") && 		
				!zoneid.equals("entrypoint") && 
				!zoneid.equals("start")) 
			{
				if ((idx+1) < path.size()) {
					String nextZoneId = path.get(idx+1).zoneid;
					if (!nextZoneId.equals("exitpoint") && 
						!nextZoneId.equals("goal") && 		
						!nextZoneId.equals("entrypoint") && 
						!nextZoneId.equals("start")) 
					{					
						String[] error = new String[1];
						EPZone firstZone = new EPZone();
						if (mapsTable.GetZoneById(mappath, zoneid, firstZone, error)) {
							
							ArrayList<Map<String,String>> zones = new ArrayList<Map<String,String>>();
							boolean bAdjacent = false;
							// Two zones count as adjacent when the next zone's id is among the
							// zones whose rectangles intersect this zone's rectangle.
							if (mapsTable.GetIntersectingZones(mappath, firstZone.rect.x1, firstZone.rect.y1, firstZone.rect.x2, firstZone.rect.y2, zones, error)) {
								for (Map<String,String> zone : zones) {
									if (zone.get("zoneid").equals(nextZoneId)) {
										bAdjacent = true;
									}
								}
							}
							// The next point is dropped when its zone does not intersect this one
							// or is the same zone. The idx-- combined with the loop's idx++
							// re-checks the same point against its new neighbor.
							if ((bAdjacent == false) || (zoneid.equals(nextZoneId))) {
								path.remove(idx+1);
								idx--;
							}
							else {
								// Otherwise, if an earlier point i has this zone id, the loop is
								// cut. Each pass removes the entry after i and lowers idx until
								// idx equals i. With zones A, B, A at 0, 1, 2, idx 2 and i 0, two
								// removals leave A at 0 and idx at 0.
								for (int i = 0; i < idx; i++) {
									if (path.get(i).zoneid.equals(zoneid)) {
										for (int j = i; j < idx; idx--) {
											path.remove(j+1);
										}
										break;
									}
								}
							}
						}	
						else {
							// The message stays in this local array and does not reach the caller.
							// The pair is left as it is.
							error[0] = error[0] + "Unable to get zone by id: " + zoneid + "; " + error[0];
						}
					}
				} 
			}
		}
	
		Collections.reverse(path);
	}
	
	/**
	 * Adds door points between zone and otherZone to exitPoints by testing each edge of zone
	 * against otherZone's edges. Full doors found on one edge are added directly. Single crossings
	 * collect in partialDoors, and only exactly two of them, gathered over all edges, become one
	 * door at their midpoint.
	 */
	private void GetExitPointsForZone(EPZone zone, EPZone otherZone, ArrayList<EPZonePoint> exitPoints) 
	{
		// A zone has no doors to itself. Without this check, its own overlapping edges would yield
		// door points.
		if (zone.zoneid.equals(otherZone.zoneid)) {
			return;
		}
		ArrayList<EPLine> lines = new ArrayList<EPLine>();
	
		zone.rect.GetLines(lines);
	
	
		ArrayList<EPZonePoint> partialDoors = new ArrayList<EPZonePoint>();
		for (int i = 0; i < lines.size(); i++) {
			GetExitPointsOnLine(zone.zoneid, lines.get(i), otherZone, exitPoints, partialDoors);
		}
	
		// Two points means we found a full door entering this zone.	
		if (partialDoors.size() == 2) {
			// Integer midpoint of the two partial crossings, for example (10,4) and (10,15) give
			// (10,9).
			int midx = partialDoors.get(0).x + ((partialDoors.get(1).x-partialDoors.get(0).x) / 2); 
			int midy = partialDoors.get(0).y + ((partialDoors.get(1).y-partialDoors.get(0).y) / 2); 
			
			exitPoints.add(new EPZonePoint(zone.zoneid, midx, midy));
		}
	}

	/**
	 * Tests one edge line of the current zone against the four edges of the other zone. It returns
	 * false only when the other rectangle misses both the line's x range and its y range;
	 * otherwise it returns true, whether or not anything was found. The range tests expect x1 <=
	 * x2 and y1 <= y2 on every line.
	 */
	public boolean GetExitPointsOnLine(String zoneid, EPLine line, EPZone zone, ArrayList<EPZonePoint> exitsFound, ArrayList<EPZonePoint> partialDoors) {

		EPLine src = new EPLine();
		// src holds the other zone's north edge.
		zone.rect.GetNorthLine(src);

		EPLine east = new EPLine();
		zone.rect.GetEastLine(east);

		EPLine south = new EPLine();
		zone.rect.GetSouthLine(south);

		EPLine west = new EPLine();
		zone.rect.GetWestLine(west);

		// If the room does not overlap X range of line
		if ((zone.rect.x2 < line.x1 || zone.rect.x1 > line.x2) &&
				// and doesn't overlap y range of line
				(zone.rect.y2 < line.y1 || zone.rect.y1 > line.y2)) {
			return false;
		}

		EPZonePoint eastPoint = new EPZonePoint();
		EPZonePoint westPoint = new EPZonePoint();
		EPZonePoint northPoint = new EPZonePoint();
		EPZonePoint southPoint = new EPZonePoint();
		// On a horizontal line, a crossing by both the west and the east edge of the other zone
		// means that zone spans a stretch of the line. The door goes at the midpoint of the two
		// crossings, on the line's y.
		boolean foundV = TestVerticalCrossingOfHorizontalLine(line, west, westPoint);
		boolean foundV2 = TestVerticalCrossingOfHorizontalLine(line, east, eastPoint);
	
		// We found a complete door between vertical lines passing over this zone
		if (foundV == true && foundV2 == true) {
			
			// For example, a west crossing at x 10 and an east crossing at x 31 give 10 + 21/2 =
			// 20 in integer division.
			int midx = westPoint.x + ((eastPoint.x-westPoint.x) / 2); 
			int y = line.y1;
	   		
			exitsFound.add(new EPZonePoint(zoneid, midx, y));
			
			return true;
		}
	
		// Reached only when no full door was found above. The same test is applied to a vertical
		// line, using the other zone's north and south edges.
		boolean foundH = TestHorizontalCrossingOfVerticalLine(line, src, northPoint);
		boolean foundH2 = TestHorizontalCrossingOfVerticalLine(line, south, southPoint);
	
	
		// We found a complete door between horizontal lines passing over this zone
		if (foundH == true && foundH2 == true) {
			
			// Midpoint between the north and south crossings, on the line's x, with integer
			// division as above.
			int midy = northPoint.y + ((southPoint.y-northPoint.y) / 2); 
			int x = line.x1;
	   		
			exitsFound.add(new EPZonePoint(zoneid, x, midy));
			
			return true;
		}

	
		// Each crossing that did not pair up here is saved as a partial door, labelled with this
		// zone's id, for GetExitPointsForZone to pair across edges.
		if (foundV2 == true) {
			eastPoint.zoneid = zoneid;
			partialDoors.add(eastPoint);
		}
	
		if (foundV == true) {
			westPoint.zoneid = zoneid;
			partialDoors.add(westPoint);
		}
	
		if (foundH == true) {
			northPoint.zoneid = zoneid;
			partialDoors.add(northPoint);
		}

		if (foundH2 == true) {
			southPoint.zoneid = zoneid;
			partialDoors.add(southPoint);
		}
	
		return true;
	}

	/**
	 * True when a horizontal line and the vertical edge cross within both segments, meaning
	 * line.x1 <= east.x1 <= line.x2 and east.y1 <= line.y1 <= east.y2. Touching endpoints count as
	 * a crossing. On success point gets (east.x1, line.y1); for example, the line (0,5)-(10,5) and
	 * the edge (4,0)-(4,8) give (4,5). It is also called with west edges.
	 */
	public boolean TestVerticalCrossingOfHorizontalLine(EPLine line, EPLine east, EPZonePoint point) {
		// Check that this is a horizontal line
		if (line.x1 == line.x2) {
			return false;
		}
		// Check that east is a vertical line
		if (east.y1 == east.y2) {
			return false;
		}
		// Test that it does not extend out of the right hand side of east
		if (line.x1 > east.x1) {
			return false;
		}	
		// Test that line does not extend out beyond left of east
		if (line.x2 < east.x1) {
			return false;
		}		
		// Check if top of line is above min height of east
		if (line.y1 < east.y1) {
			return false;
		}							
		// Check if top of line is below max of line
		if (line.y1 > east.y2) {
			return false;
		}
		point.x = east.x1;
		point.y = line.y1;	
		return true;
	}


	/**
	 * Mirror of the test above for a vertical line and a horizontal edge. It requires line.y1 <=
	 * north.y1 <= line.y2 and north.x1 <= line.x1 <= north.x2, and on success point gets (line.x1,
	 * north.y1). It is also called with south edges.
	 */
	private boolean TestHorizontalCrossingOfVerticalLine(EPLine line, EPLine north, EPZonePoint point) {
		// Check that this is a vertical line
		if (line.y1 == line.y2) {
			return false;
		}
		// Check that north is a horizontal line
		if (north.x1 == north.x2) {
			return false;
		}
		// Test that it does not extend below the top side of north
		if (line.y1 > north.y1) {
			return false;
		}
		// Test that line does not extend out above top of north
		if (line.y2 < north.y1) {
			return false;
		}		
		// Check if left hand side of line at smaller x than left hand side of north
		if (line.x1 < north.x1) {
			return false;
		}							
		// Check if left hand side of line at larger x than right side of north
		if (line.x1 > north.x2) {
			return false;
		}
		point.x = line.x1;
		point.y = north.y1;	
		return true;
	}

	
	/**
	 * The squares and their sum are computed in int arithmetic before the conversion to double.
	 * The sum must therefore fit in an int.
	 */
	private double GetDistanceBetweenPoints(EPPoint p1, EPPoint p2) {
		return Math.sqrt((p1.x-p2.x)*(p1.x-p2.x) + (p1.y-p2.y)*(p1.y-p2.y));
	}

	/**
	 * Reads the "x" and "y" strings of both maps. Integer.parseInt throws NumberFormatException if
	 * either is missing or not numeric.
	 */
	private double GetDistanceBetweenLocs(Map<String, String> fromLoc, Map<String, String> toLoc) {
		
		EPPoint fromPoint = new EPPoint(Integer.parseInt(fromLoc.get("x")), Integer.parseInt(fromLoc.get("y")));
		EPPoint toPoint = new EPPoint(Integer.parseInt(toLoc.get("x")), Integer.parseInt(toLoc.get("y")));

		return GetDistanceBetweenPoints(fromPoint, toPoint);
	}


	/**
	 * Membership is by "x:y" key alone, and a key mapped to null counts as absent.
	 */
	private boolean PointInSet(EPPoint point, TStrZonePointMap set) {
		String key = point.x + ":" + point.y;

		if (set.get(key) != null) {
			return true;
		}
		return false;
	}

	
	/**
	 * Builds {"steps": [...]} in routeObject[0] for a route between two stored locations, setting
	 * error[0] on each failure path. In one venue, the steps come straight from
	 * CreateStepsWithinVenue. Across venues, they join three parts in order: the quickest route to
	 * any exit of the start venue, a venue step carrying a directions URL, and the quickest route
	 * from any entrance of the destination venue.
	 */
	public boolean GetRouteObject( String startAccessId, String destAccessId, JSONObject[] routeObject, String[] error ) throws JSONException {

		String[] subError = new String[1];
	
		if (mapsTable == null)  {
			error[0] = "Unable to create maps table";
			return false;
		}
	
		Map<String, String> startAccessData = new HashMap<String, String>();
	
		if (!mapsTable.GetLocationData(startAccessId, startAccessData, error)) {
			error[0] = "Unable to get start location data";
			return false;
		}
	
		Map<String, String> destAccessData = new HashMap<String, String>();
	
		if (!mapsTable.GetLocationData(destAccessId, destAccessData, error)) {
			error[0] = "Unable to get end location data";
			return false;
		}
	
		String start_venueid = startAccessData.get("venueid");		
		String dest_venueid = destAccessData.get("venueid");
	
		// If either venueid is missing, the call takes the cross-venue branch.
		if ((start_venueid != null) && (dest_venueid != null) && (start_venueid.equals(dest_venueid)))
		{
			JSONObject obj = new JSONObject();
			JSONArray routeObjectArray = new JSONArray();
	
			if (!CreateStepsWithinVenue(startAccessData, destAccessData, routeObjectArray, subError)) {
				error[0] = "CreatStepsWithinVenue failed: ";
				error[0] += subError[0];
				return false;
			}

			try {
				obj.put("steps", routeObjectArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			routeObject[0] = obj;
			return true;
		}
		else {
			JSONArray venue1RouteObjectArray = new JSONArray();
			JSONArray venue2RouteObjectArray = new JSONArray();
	
			ArrayList<Map<String,String>> venueExitPoints = new  ArrayList<Map<String,String>>();
	
			if (!mapsTable.GetVenueAccessPoints(startAccessData.get("venueid"), venueExitPoints, error, "exit")) {
				error[0] = "GetVenueAccessPoints failed";
				return false;
			}
	
			if (venueExitPoints.size() <=0 ) {
				error[0] = "No exits exist";
				return false;
			}
	
			boolean foundFirstVenueExitRoute = false;
			String firstError = "";
	
			float shortestTravelTimeForExits = 1000000000.0f;
			for (int i = 0 ; i < venueExitPoints.size(); i++) {
	
				JSONArray routeObjectArray = new JSONArray();
	
				// Each exit is scored by the summed travel time of its steps. Only a strictly
				// smaller time replaces the best, so ties keep the earlier exit, and the winner is
				// deep-copied through its JSON text.
				if (CreateStepsWithinVenue(startAccessData, venueExitPoints.get(i), routeObjectArray, subError)) {
	
					float travelTime = GetTotalTravelTimeFromSteps(routeObjectArray);
					if (travelTime < shortestTravelTimeForExits) {
						venue1RouteObjectArray  = new JSONArray(routeObjectArray.toString());
						shortestTravelTimeForExits = travelTime;
					}
					foundFirstVenueExitRoute = true;
				}
				else {
					// firstError ends up holding the message from the last exit that failed. It is
					// reported only if every exit failed.
					firstError = subError[0];
				}
			}
	
			if (foundFirstVenueExitRoute == false) {
				error[0] = "No reachable exits exist from " + startAccessData.get("venueid");
				if (firstError != null && firstError.length() > 0) {
					error[0] += ": " + firstError;
				}
				return false;
			}
	
			// Route from a destination venue entrance to the destination
			ArrayList<Map<String,String>> venueExitPoints2 = new  ArrayList<Map<String,String>>();
			// Entrances are looked up with the "enter" type, and each is routed to the
			// destination, in the reverse direction from the exits above.
			if (!mapsTable.GetVenueAccessPoints(destAccessData.get("venueid"), venueExitPoints2, error, "enter")) {
				error[0] = "GetVenueAccessPoints failed";
				return false;
			}
	
			if (venueExitPoints2.size() <=0 ) {
				error[0] = "No entrances exist";
				return false;
			}
	
			boolean foundSecondVenueEntranceRoute = false;
			firstError = "";
	
			// route through any address will complete sub route and be calculated to find the shortest
			float shortestTravelTimeForEntrances = 1000000000.0f;
			for (int i = 0 ; i < venueExitPoints2.size(); i++) {
	
				JSONArray routeObjectArray = new JSONArray();
	
				if (CreateStepsWithinVenue(venueExitPoints2.get(i), destAccessData, routeObjectArray, subError)) {
	
					float travelTime = GetTotalTravelTimeFromSteps(routeObjectArray);
					if (travelTime < shortestTravelTimeForEntrances) {
						venue2RouteObjectArray  = new JSONArray(routeObjectArray.toString());
						shortestTravelTimeForEntrances = travelTime;
					}
					foundSecondVenueEntranceRoute = true;
				}	
				else {
					firstError = subError[0];
				}
			}
	
			if (foundSecondVenueEntranceRoute == false) {
				error[0] = "No reachable entrances exist from " + destAccessData.get("venueid");
				if (firstError != null && firstError.length() > 0) {
					error[0] += ": " + firstError;
				}
				return false;
			}
	
			// Both lengths are positive once both searches succeed, because a successful search
			// writes at least one step.
			if ((venue1RouteObjectArray.length() > 0) && (venue2RouteObjectArray.length() > 0)) {
	
				JSONObject obj = new JSONObject();
				obj.put("steps", new JSONArray(venue1RouteObjectArray.toString()));
	
				// The URL is built from the destination venue address alone.
				String mapsURL = CreateGoogleMapsURL(startAccessData, destAccessData);
				if (mapsURL.length() > 0) {                    
	
					JSONObject startJson = new JSONObject();
					startJson.put("venueid", startAccessData.get("venueid"));
					startJson.put("venuename", startAccessData.get("venuename"));
					startJson.put("venueaddress", startAccessData.get("venueaddress"));
					startJson.put("geolocation", startAccessData.get("venuegps"));
					// The venue step's start name is taken from the stop of the last step before
					// it, which is the chosen exit. Its stop name, set below, comes from the start
					// of the first step after it, which is the chosen entrance.
					startJson.put("accessname", venue1RouteObjectArray.getJSONObject(venue1RouteObjectArray.length()-1).getJSONObject("stop").getString("name"));
					startJson.put("mapname", venue1RouteObjectArray.getJSONObject(venue1RouteObjectArray.length()-1).getString("mapname"));
	
					JSONObject endJson = new JSONObject();
					endJson.put("venueid", destAccessData.get("venueid"));
					endJson.put("venuename", destAccessData.get("venuename"));
					endJson.put("venueaddress", destAccessData.get("venueaddress"));
					endJson.put("geolocation", destAccessData.get("venuegps"));
					endJson.put("accessname", venue2RouteObjectArray.getJSONObject(0).getJSONObject("start").getString("name"));
					endJson.put("mapname", venue2RouteObjectArray.getJSONObject(0).getString("mapname"));
	
					JSONObject venueObj = new JSONObject();
					venueObj.put("type", "venue");
					venueObj.put("url", mapsURL);
					venueObj.put("start", startJson);
					venueObj.put("stop", endJson);
					// steps is the live array inside obj, so the venue step and then the second
					// venue's steps are appended in travel order before obj gets a fresh copy.
					JSONArray steps = obj.getJSONArray("steps");
					steps.put(venueObj);
	
					for (int i = 0; i < venue2RouteObjectArray.length(); i++) {
						steps.put(venue2RouteObjectArray.get(i));
					}
	
					obj.put("steps", new JSONArray(steps.toString()));
	
					routeObject[0] = obj;
					return true;
				}     
				else {
					error[0] = "Could not create venue dest url";
				}
			}
			else {
				error[0] = "No available route found for either venue 1 exit or venue 2 entrance";
			}
		}
	
		return false;
	}

	
	/**
	 * Appends one step per map crossed between startLoc and destLoc to routeObjectArray. On one
	 * map path, it is a single step from a location to a pin. Otherwise the legs come from the
	 * connection chain chosen by FindRouteInVenue2.
	 */
	public boolean CreateStepsWithinVenue(Map<String, String> startLoc, Map<String, String> destLoc, JSONArray routeObjectArray, String[] error) throws JSONException {

		String start_venueid = startLoc.get("venueid");		
		String dest_venueid = destLoc.get("venueid");

		// Passes when both venue ids are null or both are equal. Fails when exactly one is null or
		// the two differ; for example, null with "v1" fails and "v1" with "v1" passes.
		if ((start_venueid != null || dest_venueid != null) && (start_venueid == null || !start_venueid.equals(dest_venueid))) {
			error[0] = "Start and end locations are not in the same venue";
			return false;
		}
		
		// Both locations are on one map. If the search or the step fails, control falls through to
		// return false with the error those calls wrote.
		if (startLoc.get("mappath").equals( destLoc.get("mappath"))) {
			String [] route = new String[1];
			EPPoint start = new EPPoint(Integer.parseInt(startLoc.get("x")), Integer.parseInt(startLoc.get("y")));
			EPPoint end = new EPPoint(Integer.parseInt(destLoc.get("x")), Integer.parseInt(destLoc.get("y")));
			if (GetShortestRoute(startLoc.get("mappath"), start, end, route, error)) {
				JSONObject outRouteObject = new JSONObject();
				if (CreateStep(startLoc, destLoc, route, "false", "location", "pin", outRouteObject, error)) {
					routeObjectArray.put(new JSONObject(outRouteObject.toString()));
					return true;
				}
			}
		}
		else {
			// FindRouteInVenue2 writes into connections[0] rather than replacing it, so the slot
			// must already hold an object.
			JSONObject[] connections = {(new JSONObject())};
			String[] subError = new String[1];
			if (FindRouteInVenue2(startLoc, destLoc, connections, subError)) {
				JSONObject lastAccessData = new JSONObject();
				JSONArray routeArr = connections[0].getJSONArray("connections");
				int count = routeArr.length();
				int index = 0;
				// Each connection holds an exit on the map being left and an entrance on the next
				// map. For n connections this makes n+1 steps: the start to the first exit, the
				// previous entrance to the current exit for each later connection, and the last
				// entrance to the destination. With n = 1, the first and last branches both run on
				// the same connection.
				for (int i = 0; i < routeArr.length(); i++) {
					JSONObject accessData = routeArr.getJSONObject(i);
					// The middle leg is emitted before the last-leg block in the same pass, which
					// keeps the steps in travel order.
					if (index != 0) {
						Map<String, String> entranceData = new HashMap<String, String>();
						String entranceId = "";
						try {
							 entranceId = lastAccessData.getString("entranceid");
						} catch (JSONException e) {
							e.printStackTrace();
						}						
						// entranceId stays empty if the previous connection lacks one (the
						// exception is printed), and the lookup then decides.
						if (!mapsTable.GetLocationDataFromAccessId(entranceId, entranceData, error)) {
							error[0] = "GetLocationDataFromAccessId failed for entranceData";
							return false;
						}
						Map<String, String> exitData = new HashMap<String, String>();
						String exitId = "";
						try {
							exitId = accessData.getString("exitid");
						} catch (JSONException e) {
							e.printStackTrace();
						}						
						if (!mapsTable.GetLocationDataFromAccessId(exitId, exitData, error)) {
							error[0] = "GetLocationDataFromAccessId failed for exitData";
							return false;
						}					
						String mappath = entranceData.get("mappath");
						String [] route = new String[1];
						if (GetShortestRoute(mappath, 
								new EPPoint(Integer.parseInt(entranceData.get("x")), Integer.parseInt(entranceData.get("y"))), 
								new EPPoint(Integer.parseInt(exitData.get("x")), Integer.parseInt(exitData.get("y"))),
								route, error)) {
							// The contiguous flag comes from the entrance's own record, where "1"
							// maps to "true".
							String contiguous = entranceData.get("contiguous").equals("1")?"true":"false";
							String startType = lastAccessData.getString("type");
							String endType = accessData.getString("type");
							JSONObject outRouteObject = new JSONObject();
							if (CreateStep(entranceData, exitData, route, contiguous, startType, endType, outRouteObject, error)) {
								routeObjectArray.put(new JSONObject(outRouteObject.toString()));
							}
							else {
								error[0] = "CreateStep failed";
								return false;
							}
						}
						else {
							error[0] = "GetShortestRoute failed";
						}
					}
					// The first leg is routed on the exit's map, from the raw start coordinates.
					if (index == 0) {
						// Route from start to first exit
						Map<String, String> exitData = new HashMap<String, String>();
						String exitId = accessData.getString("exitid");
						 if (!mapsTable.GetLocationDataFromAccessId(exitId, exitData, error)) {
							 error[0] = "GetLocationDataFromAccessId for exit failed";
							 return false;
						 }
						 String mappath = exitData.get("mappath");
						 String [] route = new String[1];
						 if (!GetShortestRoute(mappath, 
								new EPPoint(Integer.parseInt(startLoc.get("x")), Integer.parseInt(startLoc.get("y"))), 
								new EPPoint(Integer.parseInt(exitData.get("x")), Integer.parseInt(exitData.get("y"))),
								route, error)) {
							error[0] = "GetShortestRoute failed";
							return false;
						 }
						JSONObject outRouteObject = new JSONObject();
						if (CreateStep(startLoc, exitData, route, "false", "location", accessData.getString("type"), outRouteObject, error)) {
							routeObjectArray.put(new JSONObject(outRouteObject.toString()));
						}
						else {
							error[0] = "CreateStep failed";
							return false;
						}
					}
					if (index == (count-1)) {
						// Route from last entrance to dest
						Map<String, String> entranceData = new HashMap<String, String>();
						String entranceId = accessData.getString("entranceid");
						 if (!mapsTable.GetLocationDataFromAccessId(entranceId, entranceData, error)) {
							 error[0] = "GetLocationDataFromAccessid failed";
							 return false;
						 } 
						 
						 String mappath = entranceData.get("mappath");
						 String [] route = new String[1];
						 if (!GetShortestRoute(mappath, 
								new EPPoint(Integer.parseInt(entranceData.get("x")), Integer.parseInt(entranceData.get("y"))), 
								new EPPoint(Integer.parseInt(destLoc.get("x")), Integer.parseInt(destLoc.get("y"))),
								route, error)) {
							error[0] = "GetShortestRoute failed";
							return false;
						 }
						 // Unlike the middle legs, the last leg has its end type fixed to door.
						 String contiguous = entranceData.get("contiguous").equals("1")?"true":"false";
						 String startType = "location";
						 // When there is a single connection, lastAccessData is still the empty
						 // object, so the start type stays location.
						 if (lastAccessData.has("type") && lastAccessData.getString("type") != null) {
							 startType = lastAccessData.getString("type");
						 }
						JSONObject outRouteObject = new JSONObject();
						if (CreateStep(entranceData, destLoc, route, contiguous,  startType, "door", outRouteObject, error)) {
							routeObjectArray.put(new JSONObject(outRouteObject.toString()));
						}
						else {
							error[0] = "CreateStep failed";
							return false;
						}
					}
					// The previous connection is updated only after both branches have used it.
					lastAccessData = accessData;
					index++;
			}
			return true;
			} else {
				error[0] = "FindRouteInVenue2 failed:";
				error[0] += subError[0];
			}
		}
		return false;
	}

	// Go through all local maps and check to see if they are a URL
	protected void DownloadAndUpdatePath(ArrayList<MapInfo> mapFiles) {
		// Rewrites each URL path to the local file once the image library holds a downloaded copy.
		// Otherwise it starts a download, adding the item first if it is unknown, and leaves the
		// URL in place so callers use the remote address for now.
		for (int j = 0; j < mapFiles.size(); j++) {
			if (mapFiles.get(j).path.startsWith("http")) {			
				DownloadLibrary imgDL = App.data().getDownloadLibraryManager().getImageLibrary();
                DownloadLibraryItem item = imgDL.GetItem(mapFiles.get(j).path);
                if ((item != null) && item.GetLocal()) { // Map is already downloaded
                	mapFiles.get(j).path = item.GetFilePath(); 
                } else { // Map is not downloaded, download it
                    // Start the download
                	if (item != null) {
                		item.Download();
                	}
                	else {
                		imgDL.AddItem(mapFiles.get(j).path);
						imgDL.GetItem(mapFiles.get(j).path).Download();  	
                	}
				}
			}
		}
    }  
	
	/**
	 * Fills jsonObject with one map step: map fields from startLoc, start and stop points with
	 * their names and access types, the parsed route, and a travel time in minutes. It returns
	 * false only when startLoc has no scale key. A JSONException in the field writes is printed
	 * and true is still returned, while one from parsing route[0] propagates.
	 */
	public boolean CreateStep(Map<String, String>  startLoc, Map<String, String> destLoc, String[] route, String contiguous, String startType, String destType, JSONObject jsonObject, String[] error) throws JSONException {
		double metersPerSecond = 1.4;
		if (!startLoc.containsKey("scale")) {
			error[0] = "No scale on location data";
			return false; // Cannot create step w/o scale for location
		}

		JSONArray passedInRoute = new JSONArray(route[0]);

		// Name falls back from "name" to "roomname" to an empty string.
		String startName = "";
		if (startLoc.containsKey("name")) {
			startName = startLoc.get("name");
		}
		else if (startLoc.containsKey("roomname")) {
			startName = startLoc.get("roomname");
		}

		String destName = "";
		if (destLoc.containsKey("name")) {
			destName = destLoc.get("name");
		}
		else if (destLoc.containsKey("roomname")) {
			destName = destLoc.get("roomname");
		}
	
		EPPoint start = new EPPoint(Integer.parseInt(startLoc.get("x")), Integer.parseInt(startLoc.get("y")));
		EPPoint end = new EPPoint(Integer.parseInt(destLoc.get("x")), Integer.parseInt(destLoc.get("y")));
		// The travel time uses the straight-line distance between the two endpoints, not the
		// length of the routed path.
		double dist = GetDistanceBetweenPoints(start, end);
	
		boolean bSuccess = false;
		// Scale must be non-empty and not "0". Map units are divided by it to get meters.
		if ((startLoc.get("scale").length() > 0 && 
			 !startLoc.get("scale").equals("0") ) && 
			 							!startLoc.get("scale").equals("0")) 			
		{
			dist /= Double.parseDouble(startLoc.get("scale"));
			bSuccess = true;
		}
		
		// For example, 840 units at scale 2 give 420 m; 420 / 1.4 = 300 s, which is 5 minutes, and
		// ceil gives "5.0".
		String traveltime = Double.toString((Math.ceil(((dist /
				metersPerSecond) / 60))));
		
		// Default image: the map file inside the app's bundled event image folder.
		String imgPath = "file:///android_asset/event_images/" + startLoc.get("mappath");

		ArrayList<MapInfo> mapFiles = new ArrayList<MapInfo>();
	
		// Check and see if it is an exhibitor
		if (startLoc.get("mapname").length() > 0 &&
				new CombinedLocationDataSource("exhibitors", false).GetMapFiles(mapFiles, startLoc.get("mapname")) &&
				mapFiles.size() > 0)
		{
			// Only the first map file of the exhibitor lookup is used. A URL path becomes the
			// local file path if a downloaded copy exists; otherwise the URL is kept. A non-URL
			// path is read from bundled assets.
			if (mapFiles.get(0).path.startsWith("http")) {
				DownloadAndUpdatePath(mapFiles);
   
				if (mapFiles.get(0).path.startsWith("http")) { 
					imgPath = mapFiles.get(0).path;
				}
				else {
					imgPath = "file://" + mapFiles.get(0).path;
				}
			}
			else {
				imgPath = "file:///android_asset/" + mapFiles.get(0).path;
			}
						
			LogUtil.i("PositionMgr", "imgPath: " + imgPath);
		}
		
		LogUtil.i("PositionMgr", "imgPath(2)" + imgPath);
				
		try {
			jsonObject.put("type", "map");
			jsonObject.put("mapid", startLoc.get("mapid"));
			jsonObject.put("mapname", startLoc.get("mapname"));
			jsonObject.put("mappath", imgPath);
			jsonObject.put("mapfile", startLoc.get("mappath"));
			jsonObject.put("venuename", startLoc.get("venuename"));
			jsonObject.put("venueaddress", startLoc.get("venueaddress"));
			jsonObject.put("geolocation", startLoc.get("venuegps"));
			jsonObject.put("contiguous", contiguous);

			// traveltime is left out when no usable scale exists, and GetTotalTravelTimeFromSteps
			// then counts the step as 1.
			if (bSuccess == true) {
				jsonObject.put("traveltime", traveltime);
			}
		
			JSONObject startJson = new JSONObject();
			startJson.put("name", startName);
			startJson.put("x", startLoc.get("x"));
			startJson.put("y", startLoc.get("y"));
			startJson.put("accesstype", startType);
		
			JSONObject stopJson = new JSONObject();
			stopJson.put("name", destName);
			stopJson.put("x", destLoc.get("x"));
			stopJson.put("y", destLoc.get("y"));
			stopJson.put("accesstype", destType);
	
			jsonObject.put("start", startJson);
			jsonObject.put("stop", stopJson);
			jsonObject.put("route", passedInRoute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return true;
	}

	/**
	 * Finds every connection chain from the start map to the end map, then keeps the chain with
	 * the smallest summed straight-line distance. The total covers the start to the first exit,
	 * each entrance to the next exit, and the last entrance to the end. The chosen mapids and
	 * connections are written into outObject[0], which must already exist.
	 */
	public boolean FindRouteInVenue2(Map<String, String> startAccessData, Map<String, String> endAccessData, JSONObject []outObject, String[] error) throws JSONException 
	{
		if (mapsTable != null) {
			
			JSONObject obj = new JSONObject();
			maxDepth = -1;
			// The start map is passed both as the origin and as the first current map, at depth 0.
			if (FindRouteHelper(startAccessData.get("mapid"), endAccessData.get("mapid"), startAccessData.get("mapid"), obj, error, 0)) {
			
				if (obj.opt("routes") != null) {
				
					JSONArray arr = (JSONArray)obj.get("routes");

					if (arr.length() > 0) {
						JSONObject shortestObject = new JSONObject();
						
						int shortestDistance = 1000000000;
						for (int i = 0; i < arr.length(); i++) {
							JSONObject connectionsObject = (JSONObject)arr.get(i);
									
							// Need to check validity and calculate distance
							JSONObject lastAccessData = new JSONObject();
							
							JSONArray routeArr = (JSONArray)connectionsObject.get("connections");
							
							int count = routeArr.length();
							int index = 0;
							int tmpShortestDistance = 0;
							for (int j = 0; j < routeArr.length(); j++) {
								JSONObject accessData = new JSONObject(routeArr.get(j).toString());
								
								if (index == 0) {
									// From Start to previous exit
									Map<String, String> exitData = new HashMap<String, String>();
									String exitId = accessData.getString("exitid");
									// Verify
									if (!mapsTable.GetLocationDataFromAccessId(exitId, exitData, error)) {
										error[0] = "GetLocationDataFromAccessId failed";
										return false;
									}
									else {
										// A lookup failure or a map mismatch in any candidate ends
										// the whole call with false, not just that candidate.
										if (!exitData.get("mapid").equals(startAccessData.get("mapid"))) {
											error[0] = "First exit mapid does not match start mapid";
											return false;
										}
										else {
											// The double distance is truncated toward zero by the
											// compound assignment to an int.
											tmpShortestDistance += GetDistanceBetweenLocs(startAccessData, exitData);
										}
									}
								}
								// With a single connection, this block and the one above both run
								// on the same entry.
								if (index == (count-1)) {
									// Route from last entrance to dest
									Map<String, String> entranceData = new HashMap<String, String>();
									String entranceId = accessData.getString("entranceid");
									// Verify
									if (!mapsTable.GetLocationDataFromAccessId(entranceId, entranceData, error)) {
										error[0] = "GetLocationDataFromAccessId failed";
										return false;
									}
									else {	
										if (!entranceData.get("mapid").equals(endAccessData.get("mapid"))) {
											error[0] = "Last entrance mapid does not match end mapid";
											return false;
										}
										else {
											tmpShortestDistance += GetDistanceBetweenLocs(endAccessData, entranceData);
										}
									}
								}
								if (index > 0) {
									// Verify previous entrance to current exit
									Map<String, String> entranceData = new HashMap<String, String>();
									String entranceId = lastAccessData.getString("entranceid");
									// Verify
									if (!mapsTable.GetLocationDataFromAccessId(entranceId, entranceData, error)) {
										error[0] = "GetLocationDataFromAccessId failed";
										return false;
									}
								
									Map<String, String> exitData = new HashMap<String, String>();
									String exitId = accessData.getString("exitid");

									if (!mapsTable.GetLocationDataFromAccessId(exitId, exitData, error)) {
										error[0] = "GetLocationDataFromAccessId failed";
										return false;
									}
							
									if (!entranceData.get("mapid").equals(exitData.get("mapid"))) {
										error[0] = "Last connection entrance mapid does not match current connection exit mapid";
										return false;
									}
									else {
										tmpShortestDistance += GetDistanceBetweenLocs(entranceData, exitData);
									}
								}
								index++;
								lastAccessData = accessData;
							}
							// Only a strictly smaller total replaces the best, so among equal
							// totals the first chain found is kept.
							if (tmpShortestDistance < shortestDistance) {
								shortestDistance = tmpShortestDistance;
								shortestObject = connectionsObject;
							}
						}
					
						outObject[0].put("mapids", shortestObject.getJSONArray("mapids"));
						outObject[0].put("connections", shortestObject.getJSONArray("connections"));
				
						return true;
					}
					else {
						error[0] = "Route helper found no routes2";
					}
				}
				else {
					error[0] = "Route helper found no routes";
				}
			}
			else {
				error[0] = "Route helper failed";
			}
		}
		else {
			error[0] = "Could not create mapsTable";
		}
		return false;
	}

	/**
	 * Sums per-step minutes and counts every step as at least 1. For example, steps with "0.0",
	 * "3.0" and no traveltime give 1 + 3 + 1 = 5.
	 */
	private float GetTotalTravelTimeFromSteps(JSONArray steps) throws JSONException {

		float travelTime = 0.0f;
	
		for (int i = 0; i < steps.length(); i++) {
			JSONObject stepObject = steps.getJSONObject(i);
			float tmpToDouble = 1;	// default to at least 1
			try {
				// A missing key throws JSONException, which is caught here so the default of 1 is
				// kept. A present value must be a String for the cast to succeed.
				tmpToDouble = Float.parseFloat((String)stepObject.get("traveltime"));
			} catch (JSONException e) {
			}
			if (tmpToDouble < 1) {
				tmpToDouble = 1;
			}
	
			travelTime += tmpToDouble;
		}

		return travelTime; 
	}
	
	/**
	 * Appends the destination venue address to a directions query. The start data is not read.
	 */
	private String CreateGoogleMapsURL(Map<String, String> startAccessData, Map<String, String> endAccessData) {

		return "https://www.google.com/maps/dir/?api=1&destination=" + endAccessData.get("venueaddress");
	}

	/**
	 * Depth-first search over map connections from currentmapid, adding to currentObject["routes"]
	 * each chain of connections that reaches endmapid. currentObject also carries the current path
	 * in current_mapids and current_connections, which are pushed before each step and popped
	 * after it. It returns false only on table lookup failures at this level; finding no route
	 * still returns true.
	 */
	public boolean FindRouteHelper(String originalmapid, String endmapid, String currentmapid, JSONObject currentObject, String error[], int depth) throws JSONException {
	
		if (mapsTable == null) {
			error[0] = "Could not create mapsTable";
			return false;
		}
		
		// Once the destination has been reached at some depth, any branch deeper than that depth
		// is pruned.
		if (maxDepth != -1 && depth > maxDepth) {
			return true;
		}
		
		ArrayList<Map<String,String>> connectionList = new ArrayList<Map<String,String>>();
	
		if (!mapsTable.GetConnectionsFromMap(currentmapid, connectionList, error)) {
			error[0] = "Could not get connections from map table for start mapid";
			return false;
		}
	
		for (int i = 0; i < connectionList.size(); i++) {
			
			Map<String, String> entrancedata = new HashMap<String, String>();
			
			if (!mapsTable.GetLocationDataFromAccessId(connectionList.get(i).get("entranceid"), entrancedata, error)) {
				error[0] = "Could not get location data via access id";
				return false;
			}
	    
			// A missing name for the entering map only sets error[0]. It does not stop the loop,
			// but it blocks recursion into that map below.
			String mapName = ((MapFilesTable)App.data().getTable("mapfiles")).GetMapNameFromMapId(connectionList.get(i).get("entering_mapid"));
			String entranceName;
			
	        if (mapName != null && !mapName.isEmpty()) {
	        	entranceName = entrancedata.get("name");
	        }
	        else {
	        	error[0] =  "Could not retrieve map name from map id";			        	
	        	entranceName = "";
	        }
			
			// Connections leading back into the original map are ignored.
			if (!connectionList.get(i).get("entering_mapid").equals(originalmapid)) {
		    	// found dest
		    	if (connectionList.get(i).get("entering_mapid").equals(endmapid)) {
	
		    		// Destination found: the connection is pushed, a copy of the path is recorded
		    		// in routes, and the push is undone.
		    		if (!currentObject.has("current_mapids") || currentObject.get("current_mapids" ) == null) {
		    			currentObject.put("current_mapids", new JSONArray());
		    		}
		    		
		    		((JSONArray)currentObject.get("current_mapids")).put(connectionList.get(i).get("entering_mapid"));

		    		if (!currentObject.has("current_connections") || currentObject.get("current_connections" ) == null) {
		    			currentObject.put("current_connections", new JSONArray());
		    		}
		    		
		    		((JSONArray)currentObject.get("current_connections")).put(new JSONObject(connectionList.get(i)));

	
		    		// Remember the shallowest depth at which the destination was reached
		    		if (depth < maxDepth || maxDepth == -1) {
		    			maxDepth = depth;
		    		}

		    		JSONObject connectArrayObject = new JSONObject();
		    		connectArrayObject.put("mapids", currentObject.get("current_mapids"));
		    		connectArrayObject.put("connections", currentObject.get("current_connections"));

		    		JSONArray routesArray = new JSONArray();
		    		if (currentObject.has("routes") && currentObject.get("routes" ) != null) {
		    			routesArray = currentObject.getJSONArray("routes");
		    		}
 
		    		routesArray.put(connectArrayObject);
		    		// Storing a copy means later pushes and pops do not change recorded routes.
		    		currentObject.put("routes", new JSONArray(routesArray.toString()));
	
		    		JSONArray mapArr = (JSONArray)currentObject.get("current_mapids");
		    		// Removing the last entries restores the path to its state before this
		    		// connection.
		    		mapArr.remove(mapArr.length()-1);
		    		
		    		JSONArray conArr = (JSONArray)currentObject.get("current_connections");
		    		conArr.remove(conArr.length()-1);
		    	}
		    	else {
		    		
		    		JSONArray currentMapIDs = new JSONArray();
		    		if (currentObject.has("current_mapids")) {
		    			currentMapIDs = (JSONArray)currentObject.get("current_mapids");
		    		}
		    		
		    		// Cycle check on the JSON text, with the id in its quotes, so only the whole id
		    		// counts as already visited.
		    		if (currentMapIDs.length() <= 0  || 
		    				!currentMapIDs.toString().contains(("\"" + connectionList.get(i).get("entering_mapid") + "\""))) {
	
		    			 if (!currentObject.has("current_mapids") || currentObject.get("current_mapids" ) == null) {
				    			currentMapIDs = new JSONArray();
				    	}
		    			 
		    			 // currentMapIDs may be the stored array itself, so this put changes it in
		    			 // place before a copy replaces it.
		    			 currentMapIDs.put(connectionList.get(i).get("entering_mapid"));
	
			    		 currentObject.put("current_mapids", new JSONArray(currentMapIDs.toString()));
			    		 
			    		 JSONArray connectionArray = new JSONArray();
			    		 if (currentObject.has("current_connections")) {
			    			 connectionArray = (JSONArray)currentObject.get("current_connections");
			    		 }
			    		 
			    		 connectionArray.put(EPUtility.MapToJSONObject(connectionList.get(i)));
			    		 currentObject.put("current_connections", new JSONArray(connectionArray.toString()));
	
			    		 int nextDepth = depth + 1;
			    		 // Recursion is skipped when the target map has no name or the entrance
			    		 // has no name. Either way the pushed entry is popped again.
			    		 if (mapName != null && mapName.length() > 0 && entranceName.length() > 0) {
			    			// The recursive result is not checked, so failures in deeper calls do
			    			// not make this call return false.
			    			FindRouteHelper(originalmapid, endmapid, connectionList.get(i).get("entering_mapid"), currentObject, error, nextDepth);
			    		 }
		
			    		 // Pops the map and connection pushed above, so sibling connections start
			    		 // from the same path.
			    		 JSONArray mapArr = (JSONArray)currentObject.get("current_mapids");
			    		 mapArr.remove(mapArr.length()-1);

			    		 JSONArray conArr = (JSONArray)currentObject.get("current_connections");
			    		 conArr.remove(conArr.length()-1);
					}
				}
			}
		}

		return true;
	}
	
}
