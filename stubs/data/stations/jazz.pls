[playlist]
NumberOfEntries=1
File1=http://stations.example/jazz.mp3?sid=1
Title1=Jazz Lounge
Length1=-1
Version=2
