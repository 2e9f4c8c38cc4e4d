/*
 * Looks up the user, board, workflow, lanes, columns and custom fields with KanbanizeRestApi, then
 * creates two cards in the first lane and column and prints the cards the server kept. Run against
 * the Kanbanize stand-in (README "Part search and Kanbanize stand-ins"): java -cp <classpath>
 * examples/KanbanizeRestExample.java [base URL] [api key]
 */
import com.garvolin.lib.kanbanize.restapi.KanbanizeRestApi;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetBoards;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetColumns;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetCustomFields;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetLanes;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetMe;
import com.garvolin.lib.kanbanize.restapi.requests.RequestCreateCard;

import java.util.List;

public class KanbanizeRestExample {
	public static void main(String[] args) throws Exception {
		KanbanizeRestApi api = new KanbanizeRestApi(args.length > 0 ? args[0] : "http://localhost:8090/api/v2",
				args.length > 1 ? args[1] : "stand-in-key");
		ReplyGetMe.Me me = api.getMe().data;
		ReplyGetBoards.Board board = api.getBoards().data.get(0);
		System.out.println("Me: " + me.realname + " (" + me.user_id + "), board: " + board.name + " (" + board.board_id + ")");
		System.out.println("Workflows: " + api.getWorkflows(board.board_id).data);
		ReplyGetLanes.Lane lane = api.getLanes(board.board_id).data.get(0);
		ReplyGetColumns.Column column = api.getColumns(board.board_id).data.get(0);
		ReplyGetCustomFields.CustomField field = api.getCustomFields().data.get(0);
		System.out.println("Lane: " + lane.name + ", column: " + column.name + ", custom field: " + field.name);
		for (String serial : new String[] { "SN 24-0001", "SN 24-0002" }) {
			List<RequestCreateCard.CustomField> values = List.of(new RequestCreateCard.CustomField(field.field_id, serial));
			System.out.println("Created: " + api.createCard(me.user_id, lane.lane_id, column.column_id,
					"Repair " + serial, "Unit returned: output stays off", values).data);
		}
	}
}
