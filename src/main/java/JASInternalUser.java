/**
 * Holds a user's node id, type, name and user id, with a join flag starting at 0; one constructor
 * sets type and name and leaves the user id at -1, the other sets the user id and leaves the name
 * null and the type 0.
 */
class JASInternalUser {
    int lNodeId;
    int lUserType;
    int bJoin=0;
    String userName;
    int lUserId;                

    public JASInternalUser(int nodeid, int usertype, String username){
        this.lNodeId = nodeid;
        this.lUserType = usertype;
        this.userName = username;
        this.lUserId = -1;
    }

    public JASInternalUser(int nodeid, int userid){
        this.lNodeId = nodeid;
        this.lUserId = userid;
        this.userName = null;
    }

}
