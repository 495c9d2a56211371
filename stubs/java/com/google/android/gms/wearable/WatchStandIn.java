// Part of the Google Play services client stand-in (no counterpart in the real library): the
// watch side of the Wearable stand-in. It keeps what the app sends so a host (a test) can read it
// back, and reports the connected nodes the host set (none by default).
//   - Wearable.DataApi.putDataItem: kept by path (the last put wins): getDataItem(path),
//     getDataItems().
//   - Wearable.MessageApi.sendMessage: recorded when the node is connected: getSentMessages().
//   - Wearable.NodeApi.getConnectedNodes: the nodes of setConnectedNodes(...).
//   - Wearable.DataApi.getFdForAsset: the asset's own bytes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.StandInPendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WatchStandIn {

    static final DataApi DATA = new Data();
    static final NodeApi NODES = new Nodes();
    static final MessageApi MESSAGES = new Messages();

    private static final Object LOCK = new Object();
    private static final List<Node> sNodes = new ArrayList<>();
    private static final Map<String, PutDataRequest> sDataItems = new LinkedHashMap<>();
    private static final List<SentMessage> sMessages = new ArrayList<>();
    private static int sNextRequestId = 1;

    private WatchStandIn() {
    }

    /** A message the app sent to a watch. */
    public static final class SentMessage {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        @Override
        public String toString() {
            return "SentMessage{node=" + nodeId + ", path=" + path + ", data="
                    + (data == null ? "null" : data.length + " bytes") + "}";
        }
    }

    private static final class StandInNode implements Node {
        private final String id;
        private final String displayName;

        StandInNode(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override public String getId() { return id; }
        @Override public String getDisplayName() { return displayName; }
        /**
         * Every node here reports nearby, unlike the real Node, whose isNearby tells whether the
         * watch is directly connected to this device.
         */
        @Override public boolean isNearby() { return true; }

        @Override
        public String toString() {
            return "Node{" + id + ", " + displayName + "}";
        }
    }

    // ---------------------------------------------------------------- host hooks

    /** Makes these node ids the connected watches (display name = id); none clears them. */
    public static void setConnectedNodes(String... nodeIds) {
        synchronized (LOCK) {
            sNodes.clear();
            if (nodeIds != null) {
                for (String id : nodeIds) {
                    sNodes.add(new StandInNode(id, id));
                }
            }
        }
    }

    public static List<Node> getConnectedNodes() {
        synchronized (LOCK) {
            return new ArrayList<>(sNodes);
        }
    }

    /** The last data item put at this path, or null. */
    public static PutDataRequest getDataItem(String path) {
        synchronized (LOCK) {
            return sDataItems.get(path);
        }
    }

    /** Every data item kept, one per path, in the order the paths were first put. */
    public static List<PutDataRequest> getDataItems() {
        synchronized (LOCK) {
            return new ArrayList<>(sDataItems.values());
        }
    }

    public static List<SentMessage> getSentMessages() {
        synchronized (LOCK) {
            return new ArrayList<>(sMessages);
        }
    }

    /** Forgets the nodes, data items and messages. */
    public static void reset() {
        synchronized (LOCK) {
            sNodes.clear();
            sDataItems.clear();
            sMessages.clear();
            sNextRequestId = 1;
        }
    }

    // ---------------------------------------------------------------- the APIs

    private static final class Data implements DataApi {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            if (request == null) {
                throw new NullPointerException("PutDataRequest must not be null");
            }
            synchronized (LOCK) {
                sDataItems.remove(request.getPath());
                sDataItems.put(request.getPath(), request);
            }
            return StandInPendingResult.<DataItemResult>done(new DataItemResult() {
                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
            final byte[] bytes = asset == null ? null : asset.getData();
            final Status status = bytes == null
                    ? new Status(CommonStatusCodes.ERROR, "asset has no data") : Status.RESULT_SUCCESS;
            return StandInPendingResult.<GetFdForAssetResult>done(new GetFdForAssetResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public InputStream getInputStream() {
                    return bytes == null ? null : new ByteArrayInputStream(bytes);
                }

                @Override
                public void release() {
                }
            });
        }
    }

    private static final class Nodes implements NodeApi {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final List<Node> nodes = Collections.unmodifiableList(WatchStandIn.getConnectedNodes());
            return StandInPendingResult.<GetConnectedNodesResult>done(new GetConnectedNodesResult() {
                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }

                @Override
                public List<Node> getNodes() {
                    return nodes;
                }
            });
        }
    }

    private static final class Messages implements MessageApi {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            final Status status;
            final int requestId;
            synchronized (LOCK) {
                boolean connected = false;
                for (Node node : sNodes) {
                    if (node.getId().equals(nodeId)) {
                        connected = true;
                        break;
                    }
                }
                if (connected) {
                    sMessages.add(new SentMessage(nodeId, path, data == null ? null : Arrays.copyOf(data, data.length)));
                    requestId = sNextRequestId++;
                    status = Status.RESULT_SUCCESS;
                } else {
                    requestId = -1;
                    // A node that is not connected fails here with the general
                    // CommonStatusCodes.ERROR, where the real library reports the
                    // Wearable-specific TARGET_NODE_NOT_CONNECTED code.
                    status = new Status(CommonStatusCodes.ERROR, "target node not connected: " + nodeId);
                }
            }
            return StandInPendingResult.<SendMessageResult>done(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public int getRequestId() {
                    return requestId;
                }
            });
        }
    }
}
