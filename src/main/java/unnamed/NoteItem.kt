package unnamed

data class NoteItem(var id: Int, var title: String, var subtitle: String)
