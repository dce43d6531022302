/*
 * Keeps the editable navigation graph of a survey: a node list plus two edge lists, one for edges
 * within a level and one for edges between levels. spansLevels chooses the list when an edge is
 * added or removed. saveLastState persists edits by writing the graph JSON to the local file and
 * marking the stored time one past lastModified, which makes isSaveNeeded true. The upload task
 * then posts the JSON, and a reply with graph_modified_at sets both times to the server value,
 * ending the pending save. resetToLastSaved and prepare reload the graph from the local file.
 */
package app.maps;

import com.telmeno.helpers.Log;

import app.auth.AppEnvironment;
import app.beacon.Edge;
import app.beacon.GeoPoint;
import app.beacon.LevelNode;
import app.beacon.RouteNetwork;
import app.beacon.Vertex;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Navigation graph (nodes, edges and floor transition edges) of one survey site
 */
public class SurveyGraph extends SyncItem {

    /** 同一楼层内的边 */
    private ArrayList edges;
    private ArrayList nodes;
    private ArrayList floorEdges;
    /**
     * Backup of the local file taken by the last saveLastState; null after prepare or a reset with
     * a backup, and empty at construction.
     */
    private String lastSavedState = "";

    private Survey survey;
    private RouteNetwork site;

    public SurveyGraph(RouteNetwork dc, long m) {

        super(dc.getBuilding().getIndex(),m);

        this.site = dc;
        this.survey = dc.getBuilding();

        initLists();
    }

    private PostTask createGraphJob() {
        PostTask graphJob = null;
        boolean graphEditEnabled = AppEnvironment.getInstance().getFeatures().contains("Graph Edit");
        // Returns null, building no job, unless the "Graph Edit" feature is enabled and a save is
        // pending.
        if(graphEditEnabled && isSaveNeeded()) {

            String url = getGraphName();
            String jsonString = JsonHelper.graphToJsonString(this);

            graphJob = new PostTask(url,"graph", jsonString) {
                @Override
                public boolean isSuccess(String responseString) {
                    // get lastModified and store
                    boolean didSuccess = responseString != null && !responseString.isEmpty() && responseString.contains("graph_modified_at");
                    if(didSuccess) {
                        try {
                            // Strips everything except digits and dots; for example,
                            // {"graph_modified_at": 12345} gives "12345". Any other digits in the
                            // reply are joined in, and a failed parse is only logged while the
                            // call still counts as a success.
                            Log.restricted("Graphs","DBG didSuccess: " + responseString.replaceAll("[^0-9.]",""));
                            SurveyGraph.this.setLastModified(Long.valueOf(responseString.replaceAll("[^0-9.]","")));
                            // Storing the same value as lastModified makes isSaveNeeded false
                            // until the next local save.
                            SurveyGraph.this.storeModifiedTime(SurveyGraph.this.getLastModified());
                        } catch (Exception e) {
                            Log.alwaysError("Graphs","Issue parsing graph_modified_at with value: " + responseString);
                        }
                    }
                    return didSuccess;
                }

                @Override
                public boolean isReady() {
                    // The post runs only while the stored time is ahead of lastModified.
                    return SurveyGraph.this.isSaveNeeded();
                }
            };
        }

        return graphJob;
    }

    /** 图更新任务 */
    public SequenceTask createGraphUpdateTask() {

        PostTask uploadGraph = this.createGraphJob();
        // The sequence wraps the post job, which may be null, together with this graph; only the
        // exact result "success" counts as success.
        SequenceTask job = new SequenceTask(uploadGraph,this) {
            @Override
            public boolean isSuccess(String result) {
                boolean didSucceed = Objects.equals(result, "success");
                return didSucceed;
            }

            @Override
            public String getText2() {
                return "Graph Update";
            }
        };

        return job;
    }


    public SequenceTask getUploadTask() {
        return createGraphUpdateTask();
    }

    /** 查找边的开始和结束顶点 */
    public Edge findEdgeBetween(Vertex n1, Vertex n2)
    {
            Edge e = null;

            // Same-level edges are searched first, then floor transitions. Direction does not
            // matter, and the first match is returned, or null.
            for (Edge i : (ArrayList<Edge>)edges) {
                if ((i.getFrom() == n1 && i.getTo() == n2) || (i.getFrom() == n2 && i.getTo() == n1)) {
                    e = i;
                    break;
                }
            }

            if (e == null) {
                for (Edge i : (ArrayList<Edge>)floorEdges) {
                    if ((i.getFrom() == n1 && i.getTo() == n2) || (i.getFrom() == n2 && i.getTo() == n1)) {
                        e = i;
                        break;
                    }
                }
            }

            return e;
    }

    /** 合并节点
     * @param targetNode 目榜的
     * @param sourceNode 源的*/
      public void mergeNodes(Vertex targetNode, Vertex sourceNode)
      {
          boolean linkToNode = false;

            // Merging a node into itself does nothing.
            if (targetNode != sourceNode) {

                ArrayList edges = sourceNode.getEdges();
                try {
                    for (Iterator iterator = edges.iterator(); iterator.hasNext(); ) {
                        Edge edge = (Edge) iterator.next();

                        // An edge joining the two merged nodes would become a self-loop, so it is
                        // dropped.
                        if ((edge.getFrom() == targetNode && edge.getTo() == sourceNode) || (edge.getFrom() == sourceNode && edge.getTo() == targetNode)) {
                            iterator.remove();
                            removeEdge(edge);
                        } else {
                            // If the target already connects to this edge's other end, the edge is
                            // dropped to avoid a duplicate; otherwise it is moved from source to
                            // target. Either way, the edge is taken off the source's own list.
                            linkToNode = findEdgeBetween(targetNode, edge.getOther(sourceNode)) != null;
                            iterator.remove();
                            if (linkToNode) {
                                removeEdge(edge);
                            } else {
                                edge.replaceVertex(sourceNode, targetNode);
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // The source node leaves the node list even if the loop stopped on an exception.
                this.nodes.remove(sourceNode);
            }
      }

    /** Saved here and not sent yet. */
    public boolean isModified() {
        return isSaveNeeded();
    }

    /** Edited since the graph was loaded: a save left a backup to return to. */
    public boolean isEdited() {
        return lastSavedState != null && !lastSavedState.isEmpty();
    }

    public boolean isSaveNeeded() {
        // Example: with lastModified 100 and a stored time of 101 after a local save, this gives
        // true. A missing local file always gives false.
        return existsLocally() && getStoredModified() > getLastModified();
    }

    public ArrayList getNeighborsAt(LevelNode onFloor) {
            ArrayList tmpNodes = new ArrayList();

            for (Edge e: (ArrayList<Edge>)floorEdges) {

                // For each level-crossing edge, the end returned for the given floor is collected;
                // edges that return null add nothing.
                Vertex n = e.findLowerEndOn(onFloor);
                if (n != null) {
                    tmpNodes.add(n);
                }
            }

            return tmpNodes;

    }

    /** 邻里关系 */
    public ArrayList getOppositeNeighbors(LevelNode onFloor) {
            ArrayList tmpNodes = new ArrayList();

            for (Edge e : (ArrayList<Edge>)floorEdges) {

                Vertex n = e.findHigherEndOn(onFloor);
                if (n != null) {
                    tmpNodes.add(n);
                }
            }

            return tmpNodes;
    }

    public ArrayList getNodesOn(LevelNode onFloor) {
        ArrayList tmpNodes = new ArrayList();

        for (Vertex n : (ArrayList<Vertex>) nodes) {

            if (n.isOnLevel(onFloor)) {
                tmpNodes.add(n);
            }
        }

        return tmpNodes;
    }

    /** 边结点列表 */
    public void initLists()
    {
            // Replaces all three lists with empty ones; the constructor calls this before any node
            // or edge is added.
            edges = new ArrayList();
            floorEdges = new ArrayList();
            nodes = new ArrayList();
    }


    /** 重置到保存状态 */
    public void resetToLastSaved()
    {
            try {
                Log.restricted(getClass().getSimpleName(),"DBG resetLastSaved >> returning to lastSaved: " + (lastSavedState == null ? "null" : lastSavedState));
                // When a backup exists, it is written back to the local file and the stored time
                // is set one past lastModified, so the restored graph still counts as unsent. The
                // graph is then reloaded from the file.
                if (lastSavedState != null && !lastSavedState.isEmpty())
                {
                    FileUtils.writeFile(lastSavedState, getLocalPath());
                    storeModifiedTime(getLastModified() + 1);
                    lastSavedState = null;
                }
                JsonHelper.loadGraph(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /** 保存最后的状态 */
    public void saveLastState() {

            try {
                // backup last
                lastSavedState = FileUtils.readFile(getLocalPath());

                // The file's previous content is kept as the backup before the current graph
                // overwrites it. The stored time then goes to lastModified plus one, for example
                // 100 to 101, which flags the graph for upload.
                String graphJsonString = JsonHelper.graphToJsonString(this);
                FileUtils.writeFile(graphJsonString,getLocalPath());
                storeModifiedTime(getLastModified() + 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
    }


    /** 指定的固定在上的边列表 */
    public ArrayList getEdgesIn(LevelNode on)
    {
            ArrayList tmpEdges = new ArrayList();

            for (Edge e: (ArrayList<Edge>)edges) {
                // Only the same-level list is scanned; floor transitions are never returned here.
                if (e.isOnLevelOf(on)) {
                    tmpEdges.add(e);
                }
            }

            return tmpEdges;
    }

    /** 两个级别的地图边缘表 */
    public ArrayList getEdgesCrossing(LevelNode on)
    {
            ArrayList tmpEdges = new ArrayList();

            for (Edge i : (ArrayList<Edge>)this.edges) {
                // Scans the same-level list only. An edge qualifies when one end is on the level
                // and the other end has no level in that level's building.
                if ((i.getFrom().isOnLevel(on) && !i.getTo().hasLevelIn(on.getBuilding()))
                        || (i.getTo().isOnLevel(on) && !i.getFrom().hasLevelIn(on.getBuilding()))) {

                    tmpEdges.add(i);
                }
            }

            return tmpEdges;


    }

    public void setIndex(int i) {
        this.index = i;
    }


    /** 命令结果 */
    @Override
    public void notifyResult(String r) {
        super.notifyResult(r);
    }

    @Override
    public void prepare() {
        JsonHelper.loadGraph(this);
        this.lastSavedState = null;

        // Raises the stored time to lastModified when it is behind and never lowers it, so a
        // pending local save survives a reload.
        if(getLastModified() > getStoredModified() ){
            storeModifiedTime(getLastModified());
        }

    }


    @Override
    protected void storeModifiedTime(long l) {
        super.storeModifiedTime(l);
    }


    @Override
    public void setLastModified(long m) {
        super.setLastModified(m);
    }

    /**  添加节点 */
    public void addNode(Vertex n)
    {
        this.nodes.add(n);
    }

    /** 添加边 */
    public Edge addEdge(Vertex node1, Vertex node2, Edge.EdgeType edgeType)
    {
        // Default edge: an empty string for the vehicle field and the indoor area code.
        return addEdgeWithType(node1, node2, edgeType, "", Edge.NaoArea.NAO_INDOOR.code);
    }

    /** 添加类型 */
    public Edge addEdge(Vertex node1, Vertex node2, Edge.EdgeType type, String id, int area)
    {
        return addEdgeWithType(node1, node2, type, id, area);
    }

    public Edge addEdgeWithType(Vertex node1, Vertex node2, Edge.EdgeType type, String disabledVehicles, int area)
    {
            Edge e = new Edge(node1, node2,type, disabledVehicles,area);


            // A level-crossing edge goes to floorEdges, and its type is overwritten with
            // FLOOR_TRANSITION whatever type was passed.
            if (e.spansLevels()) {
                floorEdges.add(e);
                e.setType(Edge.EdgeType.FLOOR_TRANSITION);
            }  else {
                edges.add(e);
            }

            return e;
    }

    // Removes nodes without edges and nodes left with a single floor transition edge
    public void cleanupNode(Vertex n) {
        // A node with no edges is removed. If a node's only edge crosses levels, that edge is
        // removed and both of its ends are cleaned up the same way through removeEdgeAndCleanup.
        if (n.getEdges().size() == 0) {
            nodes.remove(n);
        } else if (n.getEdges().size() == 1) {
            Edge edge = (Edge) n.getEdges().get(0);
            if (edge.getFrom() != null && edge.getTo() != null && edge.spansLevels()) {
                removeEdgeAndCleanup(edge);
            }
        }
    }

    /** 移除边和清理 */
    public void removeEdgeAndCleanup(Edge e) {
        removeEdge(e);
        cleanupNode(e.getFrom());
        cleanupNode(e.getTo());
    }

    /** 移除边 */
    public void removeEdge(Edge e)
    {
        e.detach();
        // spansLevels chooses the list again, so it must give the same answer as when the edge was
        // added.
        if (e.spansLevels()) {
            floorEdges.remove(e);
        } else {
            edges.remove(e);
        }
    }

    public RouteNetwork getSite() {
        return this.site;
    }

    public int getSurveyLevel()
    {
        return this.survey.getIndex();
    }

    public String getLastSaved() {
        return this.lastSavedState;
    }

    /** 得到一个点的节点 */
    public Vertex findNodeFor(GeoPoint point)
    {
            Vertex node = null;

            // Returns the first node, in insertion order, whose position isCloseTo the point, or
            // null.
            for ( Iterator iterator = this.nodes.iterator(); iterator.hasNext(); ) {
                Vertex node2 = (Vertex) iterator.next();
                if (node2.getPosition().isCloseTo(point)) {
                    node = node2;
                    break;
                }
            }

            return node;
    }

    public ArrayList getNodes() {
        return nodes;
    }

    public ArrayList getEdges() {
        return edges;
    }

    public ArrayList getFloorEdges() {
        return floorEdges;
    }

    public String getGraphName(){
        return UrlHelper.drawGraphUrl(this);
    }
}
