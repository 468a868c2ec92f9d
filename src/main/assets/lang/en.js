{
  "id_short_hour": "h",
  "id_short_minute": "min",
  "id_short_second": "s",
  "day ago": "day ago",
  "days ago": "days ago",
  "{0} ago": "{0} ago",
  "Done": "Done",
  "Finish": "Finish"
}
