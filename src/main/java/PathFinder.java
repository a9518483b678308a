/*
 * A* path finding on a tile map of walkable and blocked tiles. Moves may be
 * horizontal, vertical or diagonal. A found path is left in path[] as node
 * indices, pathLength of them.
 */

public final class PathFinder {

	/**
	 * walkable starts all false, so every tile is blocked until marked passable.
	 */
	public PathFinder(int mapWidth, int mapHeight) {
		width = mapWidth;
		height = mapHeight;
		walkable = new boolean[width * height];
		directions = new byte[width * height];
	} // constructor


	/**
	 * Returns true with the route in path[0..pathLength-1], ending at the goal and not including
	 * the start. Start equal to goal gives true with pathLength 0.
	 */
	public boolean findPath(int fromX, int fromY, int goalX, int goalY) {
		// Check to make sure that fromX and Y and goalY are
		// all within the bounds of the array
		if (fromX < 0 || fromY < 0 || fromX > width - 1 || fromY > height - 1
				|| goalX < 0 || goalY < 0 || goalX > width - 1
				|| goalY > height - 1) {
			return false;
		}

		found = false; //Becomes true when path is found
			
		//Mark every node as not reached yet (-1)
		for (int arraycount = 0; arraycount <= (width * height) - 1; arraycount++) {
			// Reset on every call: -1 means unreached, 0 marks the start, and a positive value is
			// the step flags of a reached tile.
			directions[arraycount] = -1;

		}

		openCount = 1;//Initialise open node array with starting node. The
						// open node
		bestIndex = 0;//array is initialised with the node that we started
					  // from.

		g[0] = 0;//We've just started so there's no path cost.
		openNodes[0] = toIndex(fromX, fromY);
		directions[openNodes[0]] = 0;//The start node has no incoming direction
		int startH = Math.abs(getX(openNodes[0]) - goalX);
		int startV = Math.abs(getY(openNodes[0]) - goalY);

		//Find F for the first node. F is always (G + H), and since G is 0 to
		//start, F = H
		//Calculate the priority of this node and store it.
		if (heuristicMode == heuristicManhattan) {
			// Costs are scaled by 10 per straight step. An offset of 3 by 1 gives 40.
			f[0] = (startH + startV) * 10;
		}

		if (heuristicMode == heuristicWeighted) {
			if (startH > startV) {
				// The straight remainder costs 10 and each diagonal step costs weightFactor. An
				// offset of 3 by 1 gives 2 * 10 + 1 * 14 = 34.
				f[0] = ((startH - startV) * 10) + (startV * weightFactor);
			} else {
				f[0] = ((startV - startH) * 10) + (startH * weightFactor);
			}
		}

		f[0] += g[0];

		while (!found) {
			//Scan through the open node array and find the open node with
			//the lowest score
			bestIndex = 0;
			
			// Linear scan; on equal f the earliest open node wins.
			for (int opencount = 0; opencount <= openCount - 1; opencount++) {
				//Check to see if this node has a better score than the field
				//value bestindex holds.
				if (f[opencount] < f[bestIndex]) {
					//If it does, store this node's position.
					bestIndex = opencount;
				}
			}
			//Define the bounding coordinates of the search by using the
			//co-ordinates of the parent node (the Best Node so far)
			int minX = 0;
			int maxX = 0;
			int minY = 0;
			int maxY = 0;
			// Neighbours are clipped at the map edges, so no index wraps onto another row.
			if (getX(openNodes[bestIndex]) <= 0)
				minX = 0;
			else
				minX = -1;

			if (getX(openNodes[bestIndex]) >= width - 1)
				maxX = 0;
			else
				maxX = 1;

			if (getY(openNodes[bestIndex]) <= 0)
				minY = 0;
			else
				minY = -1;

			if (getY(openNodes[bestIndex]) >= height - 1)
				maxY = 0;
			else
				maxY = 1;

			//Step through the tiles bounding the best node. If they are
			//passable, add them to the open node array (if they're not in
			//there already) and update the paths accordingly.
			for (int countx = minX; countx <= maxX; countx++) {
				for (int county = minY; county <= maxY; county++) {
					int scanX = getX(openNodes[bestIndex]) + countx;
					int scanY = getY(openNodes[bestIndex]) + county;
					//Check that this node is not the Best Node.
					if (((countx == 0) && (county == 0))) {
						//Do nothing. Explicitly here to aid understanding
					} else {
						// The start is never re-entered, which keeps its 0 direction as the
						// walk-back stop.
						if ((toIndex(scanX, scanY) == toIndex(fromX, fromY))) {
							//Same coords as the starting node. Do nothing.
						} else {
							//So this node is valid. See if it is walkable.
							if (walkable[toIndex(scanX, scanY)]) {
								//Work out the base cost of this square by
								//adding 14 if this is a diagonal or 10 if it is
								//vertical or horizontal. We use 10 for H and V
								int newfcost = 0;
								//Check to see if it is a diagonal
								if ((countx != 0)) {
									newfcost += 10;
								}
								if (county != 0) {
									newfcost += 10;
								}
								//A diagonal step costs 14
								if (newfcost == 20) {
									// 14 approximates 10 times the square root of 2 for a diagonal
									// step.
									newfcost = 14;
								}
								//Check this node's index and see if it's in the
								//Open Node Array

								boolean inOpenArray = false;
								// A reached tile that is no longer open was already expanded and
								// is left alone.
								if (directions[toIndex(scanX, scanY)] > 0) {
				                    int countForOpenCheck = 0;
									inOpenArray = false;
									// After the break, countForOpenCheck is the tile's open slot,
									// which the update below uses.
									for (countForOpenCheck = 0; countForOpenCheck <= openCount - 1; countForOpenCheck++) {
										if (openNodes[countForOpenCheck] == toIndex(
														scanX, scanY)) {
											inOpenArray = true;
											break;
										}
									} //of search of Open Nodes array

									// If it is, then:
									//Get G for this version versus the G in
									//
									// the array
									if (inOpenArray) {
										//Now check this
										//version of G against
										//the stored one from
										//the array. If the
										//new one is better
										//(lower) then
										//replace the stored
										//one with this one
										if (g[bestIndex] + newfcost < g[countForOpenCheck]) {
											//The new G is lower
											//so replace the G
											//in the array
											g[countForOpenCheck] = g[bestIndex]
													+ newfcost;

											//Because we're storing F, H, v and V need calculating.
											int fh = Math.abs(scanX - goalX);
											int fv = Math.abs(scanY - goalY);

											//Calculate the priority of this node and store it.
											if (heuristicMode == heuristicManhattan) {
												f[countForOpenCheck] = (fh + fv) * 10;
											}

											if (heuristicMode == heuristicWeighted) {
												if (fh > fv) {
													f[countForOpenCheck] = ((fh - fv) * 10)
															+ (fv * weightFactor);
												} else {
													f[countForOpenCheck] = ((fv - fh) * 10)
															+ (fh * weightFactor);
												}
											}

											f[countForOpenCheck] += g[countForOpenCheck];

											//Update the
											//incoming Direction
											//of <openNodes[countForOpenCheck]>
											directions[openNodes[countForOpenCheck]] = 0;
											// Direction flags are separate bits, so a diagonal
											// stores their sum. A step of +x,+y stores 0x4 + 0x1 =
											// 0x5.
											if (countx == 1) {
												directions[openNodes[countForOpenCheck]] += dirXPos;
											}
											if (countx == -1) {
												directions[openNodes[countForOpenCheck]] += dirXNeg;
											}
											if (county == 1) {
												directions[openNodes[countForOpenCheck]] += dirYPos;
											}
											if (county == -1) {
												directions[openNodes[countForOpenCheck]] += dirYNeg;
											}

										} else {
											//The new G is higher
											//than (or equal to)
											//the existing one. Do
											//nothing
										}
									}
								} else {
								//The tile has not been
								//reached yet, so add
								//it to the list at the
								//first available
								//position
								openNodes[openCount] = toIndex(scanX, scanY);
								// openNodes, f and g hold packedSize = 8800 / 8 = 1100 entries.
								// More open nodes at once than that overflows them.
								g[openCount] = g[bestIndex] + newfcost;
								//Because we're storing F, H, v and V need calculating.
								int fh = Math.abs(scanX - goalX);
								int fv = Math.abs(scanY - goalY);

			//Calculate the priority of this node and store it.
								if (heuristicMode == heuristicManhattan) {
									f[openCount] = (fh + fv) * 10;
								}

								if (heuristicMode == heuristicWeighted) {
									if (fh > fv) {
										f[openCount] = ((fh - fv) * 10)
												+ (fv * weightFactor);
									} else {
										f[openCount] = ((fv - fh) * 10)
												+ (fh * weightFactor);
									}
								}

								f[openCount] += g[openCount];
								
								//Update the incoming Direction of openNodes[openCount]
								
								
								directions[openNodes[openCount]] = 0;
								if (countx == 1) {
									directions[openNodes[openCount]] += dirXPos;
								}
								if (countx == -1) {
									directions[openNodes[openCount]] += dirXNeg;
								}
								if (county == 1) {
									directions[openNodes[openCount]] += dirYPos;
								}
								if (county == -1) {
									directions[openNodes[openCount]] += dirYNeg;
								}
								//Increment the open nodes counter,
								// ready for the next one!
								openCount++;
								} //of is this a new node?
							} //of is it non-passable?
						} //of is it the starting node?
					} //of is it the Best Node?
				} //of step thru bounds
			} //--- bounds search finished ---

			//We've searched through the tiles bounding the best node.
			//Having done that, relinquish its open node status by
			//shifting the following open nodes down
			//and decrementing openCount
			if (!found) {
				//Mark this node as found if it is the goal node!
				if (openNodes[bestIndex] == toIndex(goalX, goalY)) {
					// The goal is recognised only when it is picked as the best node.
					found = true;
				}
				// Nothing new was opened and the best node is about to close, so the search is
				// exhausted.
				if (openCount == 1) {
					break;//No other open nodes left
				}
				//Remove the best node from the open node array
				int countx = 0;
				// Shifting keeps the open arrays packed and in order for the next scan.
				for (countx = bestIndex + 1; countx <= openCount - 1; countx++) {
					g[countx - 1] = g[countx];
					openNodes[countx - 1] = openNodes[countx];
					f[countx - 1] = f[countx];
				}
				openCount -= 1;
			}
		}
		if (!found) {
			return false;
		}

		//Reaching this point in the code implies that the path has been found.
		//Build the steps list
		int x = goalX;
		int y = goalY;
		int stepcounter = 0;

		//Starting at the target square, work back, looking at the incoming
		//directions and calculating the
		//same coord values as in the main algorithm
		while ((x != fromX) || (y != fromY)) {
			//W
			if (directions[toIndex(x, y)] == dirXPos) {
				// Each flag names the step that entered this tile, so the walk back moves the
				// opposite way.
				storePathStep(stepcounter, x, y);
				x -= 1;
				//NW
			} else if (directions[toIndex(x, y)] == dirXPos + dirYPos) {
				storePathStep(stepcounter, x, y);
				x -= 1;
				y -= 1;
				//N
			} else if (directions[toIndex(x, y)] == dirYPos) {
				storePathStep(stepcounter, x, y);
				y -= 1;
				//NE
			} else if (directions[toIndex(x, y)] == dirXNeg + dirYPos) {
				storePathStep(stepcounter, x, y);
				x += 1;
				y -= 1;
				//E
			} else if (directions[toIndex(x, y)] == dirXNeg) {
				storePathStep(stepcounter, x, y);
				x += 1;
				//SE
			} else if (directions[toIndex(x, y)] == dirXNeg + dirYNeg) {
				storePathStep(stepcounter, x, y);
				x += 1;
				y += 1;
				//S
			} else if (directions[toIndex(x, y)] == dirYNeg) {
				storePathStep(stepcounter, x, y);
				y += 1;
				//SW
			} else if (directions[toIndex(x, y)] == dirXPos + dirYNeg) {
				storePathStep(stepcounter, x, y);
				x -= 1;
				y += 1;
			}
			stepcounter += 1;
		}
		//The steps were stored in order at the end of the path array;
		//move them to its start
		for (int countx = 0; countx <= stepcounter - 1; countx++) {
			// Steps were written backward from the last slot, the goal first. After this copy,
			// path[0] is the tile next to the start.
			path[countx] = path[packedSize - stepcounter + countx];
		}
		pathLength = stepcounter; 
		
		return true;
	} //findPath(fromX, fromY, goalX, goalY) 

	private int toIndex(int x, int y) {
		return (y * width + x);
	}

	public int getX(int index) {
		return index % width;
	}

	public int getY(int index) {
		// Same as index / width.
		return (index - getX(index)) / width;
	}

	//Stores a path value(defined by x & y coordinates) in the same order
	// that it came in. Once the route has been built up, it is then reversed to
	//reflect the correct direction
	private void storePathStep(int step, int x, int y) {
		// Step 0 lands in slot packedSize - 1, so a path longer than packedSize goes below index
		// 0.
		path[packedSize - step - 1] = toIndex(x, y);
		
	}

	//Constants used for readability
	public int heuristicManhattan = 1;
	public int heuristicWeighted = 2;
	public int weightFactor = 14;
	
	//Flags for the step that reached a node; a diagonal step stores the
	//sum of its two flags

	//Array values. Initialised as constants for readability
	public byte dirYPos = 0x1;
	public byte dirYNeg = 0x40;
	public byte dirXPos = 0x4;
	public byte dirXNeg = 0x10;
	
	//Capacity of the open node and path arrays
	public int packedSize = (88 * 100) / 8;

	public int width;
	public int height;

	//Array of passable and non-passable (impassable) tiles.
	public boolean walkable[];


	//Node movement costs F and G. F is the total movement cost of this
	// node, G is the cost of the path found so far up to the node
	public int f[] = new int[packedSize]; //F = G + H
	public int g[] = new int[packedSize];//G = cost so far

	//Open Nodes - The tiles being considered for the route.
	public int bestIndex;
	public int openNodes[] = new int[packedSize];
	//Incoming direction of each node, -1 while the node has not been reached
	public byte directions[];
	//Number of open nodes
	public int openCount = 1;
	//Response variable - True if route has been found
	public boolean found = false;
	//Node indices of the route found and its length
	public int path[] = new int[packedSize]; 
	public int pathLength;

	//Heuristic in use
	public int heuristicMode = heuristicManhattan;
	

} //of class PathFinder
