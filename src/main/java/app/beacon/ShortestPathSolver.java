/*
 * Finds shortest paths by Dijkstra's method over Vertex objects. Neighbours come from each
 * vertex's own getNeighbors(), while weights are looked up in the edge list given to the
 * constructor. solve(source) resets all state, settles vertices from a frontier set and records
 * each vertex's predecessor. buildPath then follows those predecessors back from a target, so
 * solve must run before buildPath.
 */
package app.beacon;

import app.json.LogHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShortestPathSolver {
    private final List edges;
    private Set visited;
    private Set frontier;
    private Map distances;
    private Map predecessors;

    public ShortestPathSolver(List edges){
        this.edges = edges;
    }

    /**
     * Lowers a neighbour's distance when going through node is shorter, records node as its
     * predecessor and puts the neighbour back on the frontier.
     */
    private void relax(Vertex node) {
        List neighbors = this.neighborsOf(node);
        for (Vertex neighbor : (List<Vertex>) neighbors) {
            if (this.distanceTo(neighbor) > this.distanceTo(node) + this.edgeWeight(node, neighbor)) {
                this.distances.put(neighbor,this.distanceTo(node) + this.edgeWeight(node, neighbor));
                this.predecessors.put(neighbor, node);
                this.frontier.add(neighbor);
            }
        }
    }

    /**
     * Edges are matched by object identity in either direction, so edges are treated as
     * undirected.
     */
    private int edgeWeight(Vertex from, Vertex to) {
        Iterator it = this.edges.iterator();

        Edge edge;
        while(true) {
            if (!it.hasNext()) {
                edge = null;
                break;
            }

            edge = (Edge)it.next();
            if (edge.getFrom() == from && edge.getTo() == to) {
                break;
            }

            if (edge.getFrom() == to && edge.getTo() == from) {
                break;
            }
        }

        // The length is truncated to int, so 2.9 counts as 2, and a neighbour with no matching
        // edge is reached at cost 0.
        return edge != null ? (int) edge.getLength() : 0;
    }

    /**
     * Scans the whole frontier on each call; for equal distances, the first vertex seen in set
     * iteration order wins.
     */
    private Vertex pickClosest(Set set) {
        Vertex closest = null;
        Iterator it = set.iterator();

        while(it.hasNext()) {
            Vertex node = (Vertex)it.next();

            if (closest == null || this.distanceTo(node) < this.distanceTo(closest)) {
                closest = node;
            }
        }

        return closest;
    }

    private List neighborsOf(Vertex node) {
        return node.getNeighbors();
    }

    private int distanceTo(Vertex node) {
        Integer distance = (Integer)this.distances.get(node);
        // Vertices that have not been reached read as Integer.MAX_VALUE, so any finite path beats
        // them.
        return distance == null ? Integer.MAX_VALUE : distance;
    }

    /**
     * Returns the vertices from the source to the target, or null when the target has no
     * predecessor. That null case covers unreachable vertices and also the source itself.
     */
    public LinkedList buildPath(Vertex target) {
        LinkedList path = new LinkedList();

        if(predecessors.get(target) == null) {
            LogHelper.logError(this.getClass().getSimpleName(),"/*dbg*/dbg can not find path");
            return null;
        }

        while (true) {
            path.add(target);
            if (predecessors.get(target) == null) {
                break;
            }
            target = (Vertex)predecessors.get(target);
        }

        Collections.reverse(path);
        return path;
    }

    /**
     * Example: with edges A-B 2, B-C 3 and A-C 10, solve(A) sets B=2 and C=10, then settles B and
     * lowers C to 5 through B, so buildPath(C) gives A, B, C.
     */
    public  void solve(Vertex source) {
        this.visited = new HashSet();
        this.frontier = new HashSet();
        this.distances = new HashMap();
        this.predecessors = new HashMap();

        this.distances.put(source, 0);
        this.frontier.add(source);

        while(this.frontier.size() > 0) {
            Vertex node = this.pickClosest(this.frontier);
            this.visited.add(node);
            this.frontier.remove(node);
            this.relax(node);
        }

    }
}
