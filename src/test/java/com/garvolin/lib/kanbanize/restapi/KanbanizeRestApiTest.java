package com.garvolin.lib.kanbanize.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvolin.lib.kanbanize.restapi.replies.ReplyCreateCard;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetColumns;
import com.garvolin.lib.kanbanize.restapi.replies.ReplyGetLanes;
import com.garvolin.lib.kanbanize.restapi.requests.RequestCreateCard;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kanbanize.KanbanizeServer;

class KanbanizeRestApiTest {

	@Test
	void cardCreatedInLaneAndColumnFoundByLookups() throws Exception {
		KanbanizeServer server = new KanbanizeServer(0, "key");
		try {
			KanbanizeRestApi api = new KanbanizeRestApi("http://localhost:" + server.port() + "/api/v2", "key");
			int me = api.getMe().data.user_id;
			int board = api.getBoards().data.get(0).board_id;
			int workflow = api.getWorkflows(board).data.get(0).workflow_id;
			ReplyGetLanes.Lane lane = api.getLanes(board).data.get(1);
			ReplyGetColumns.Column column = api.getColumns(board).data.get(2);
			int field = api.getCustomFields().data.get(1).field_id;

			ReplyCreateCard.Card card = api.createCard(me, lane.lane_id, column.column_id, "Repair", "No output",
					List.of(new RequestCreateCard.CustomField(field, "DRP-24/10"))).data.get(0);
			assertEquals(List.of(1, workflow, me, lane.lane_id, column.column_id, "Repair", "No output"),
					List.of(card.card_id, card.workflow_id, card.owner_user_id, card.lane_id, card.column_id, card.title, card.description));
			assertEquals(List.of(Map.of("field_id", field, "value", "DRP-24/10")), server.cards().get(0).custom_fields());
		} finally {
			server.stop();
		}
	}
}
