/*
 * Holds a node's name and its edge list; callers add or read edges through the list that getEdges
 * returns.
 */
package app.beacon;

import java.util.ArrayList;

public class GraphNode {
    private final String name;
    private final ArrayList edges;

    public GraphNode(String name) {
        this.name = name;
        this.edges = new ArrayList();
    }

    public ArrayList getEdges(){
        return edges;
    }

    public String getName(){
        return name;
    }


}
